/*
 * Collects one ObjectInfo per grid cell, skipping sightings farther than 512 and passing repeat
 * sightings of a known cell to that entry's calc instead of adding a duplicate.
 */
import java.util.Vector;

class ObjectInfoVector
{
    public Vector vector = new Vector(1);

    public void reset()
    {
	vector.removeAllElements();
    }

    public void add(int gridx, int gridy, int type, int ray, int angle, int distance)
    {
	// A distance of exactly 512 is still kept.
	if (distance > 512) return;
	int found = 0;
	ObjectInfo object;
	for (int i = 0; i < vector.size(); i++)
	{
	    object = (ObjectInfo)vector.elementAt(i);
	    if (object.gridx == gridx && object.gridy == gridy)
	    {
		object.calc(ray, angle, distance);
		found = 1;
		break; // assume the gridx and gridy are unique
	    }
	}
	
	if (found == 0)
	    vector.addElement(new ObjectInfo(gridx,gridy,type,ray,angle,distance));
    }

}
