// Stand-in of the platform that loads these plug-ins: the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * A new row here has an empty entity name, unlike the platform, where addNew makes a row of the
 * entry's own type.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject("");
        add(row);
        return row;
    }
}
