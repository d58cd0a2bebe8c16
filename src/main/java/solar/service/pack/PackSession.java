package solar.service.pack;

/**
 * One packing run over a buffer: the packer hands the same session to the
 * startSession and endSession of each filter it uses.
 */
public class PackSession {
}
