/*
 * Pairs a ringtone id and name with its internal flag.
 */
package com.galnovio.aring.model;

public class RingtoneItem {
    public int id;
    public String name;
    public boolean isInternal;
}
