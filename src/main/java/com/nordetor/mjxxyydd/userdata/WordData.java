/*
 * Holds only the word's exercise list, as ExerData items.
 */
package com.nordetor.mjxxyydd.userdata;

import java.util.ArrayList;

public class WordData {
    public ArrayList<ExerData> exercise;
}
