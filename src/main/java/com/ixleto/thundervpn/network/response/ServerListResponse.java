/*
 * Adds nothing to ServerResponse, so it parses exactly the same JSON keys.
 */
package com.ixleto.thundervpn.network.response;

import java.io.Serializable;

public class ServerListResponse extends ServerResponse implements Serializable {
}
