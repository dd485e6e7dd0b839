package common;

/**
 * One entry of the received notifications' history, stored as the receiver makes it.
 */
public class NotificationRecord {
}
