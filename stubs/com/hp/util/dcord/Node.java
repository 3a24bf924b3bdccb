// Stand-in for the SDN controller's team Node (the controller is not available).
package com.hp.util.dcord;

public interface Node {
    boolean isLocal();
}
