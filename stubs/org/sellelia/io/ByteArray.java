/*
 * Stand-in for org.sellelia.io.ByteArray, part of the filtering proxy host
 * that no registry serves: a growable array of bytes, in which the proxy
 * gathers a reply's body. The project only imports it.
 */
package org.sellelia.io;

import java.io.ByteArrayOutputStream;

/**
 * A growable array of bytes.
 */
public class ByteArray extends ByteArrayOutputStream {
}
