// Replacement for ksoap2's ServiceConnection, written for this project: the HTTP connection of
// a transport, which its callers close.
package org.ksoap2.transport;

import java.io.IOException;

public interface ServiceConnection {

	void disconnect() throws IOException;
}
