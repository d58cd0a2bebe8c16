package solar;

/**
 * Constants shared by the classes of the platform.
 */
public interface SolarConstants {
}
