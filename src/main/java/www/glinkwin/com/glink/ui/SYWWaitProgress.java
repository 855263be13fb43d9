package www.glinkwin.com.glink.ui;

/**
 * Wait indicator type. It appears only as a field type (MonitorAreaRealView); nothing creates or
 * calls it.
 */
public class SYWWaitProgress {
}
