package solar.service.rmtobj;

/**
 * Constants of the remote object service.
 */
public interface RemoteObjectConstants {
}
