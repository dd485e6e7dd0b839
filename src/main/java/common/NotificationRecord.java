/*
 * Plain public fields, so Gson reads and writes them by reflection with no accessors.
 */
package common;

import java.util.Date;

/**
 * One entry of the received notifications' history, stored as the receiver makes it.
 */
public class NotificationRecord {
    public String title;
    public String body;
    public Date date;
}
