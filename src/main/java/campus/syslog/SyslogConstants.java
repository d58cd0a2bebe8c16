package campus.syslog;

/**
 * Constants of the syslog tools.
 */
public interface SyslogConstants {
}
