/*
 * Stand-in for the Vungle SDK's ad settings (com.vungle.publisher.AdConfig): keeps the placement.
 */
package com.vungle.publisher;

public class AdConfig {
    String placement;

    public void setPlacement(String placement) {
        this.placement = placement;
    }
}
