/*
 * Holds only one flag that marks whether the example is playing.
 */
package com.nordetor.mjxxyydd.userdata;

public class ExampleData {
    public boolean isplaying;
}
