package com.cyreno.solitaire;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;

public class WinDealScore implements Serializable
{
    /**
     * Must stay 1 or existing stored streams stop deserializing.
     */
    static final long serialVersionUID = 1L;
    public String alias;
    public int score;
    public int moves;
    public int playTime;

    /**
     * Ascending by moves only; equal moves compare as 0 regardless of score or time.
     */
    public static Comparator<WinDealScore> getMovesComparator() {
        return new Comparator<WinDealScore>() {
            @Override
            public int compare(WinDealScore s1, WinDealScore s2) {
                if(s1.moves == s2.moves) {
                    return 0;
                }
                else if(s1.moves > s2.moves) {
                    return 1;
                }
                else {
                    return -1;
                }
            }
        };
    }

    /**
     * Fields are read in this fixed order and must match the layout of the stored data.
     */
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException
    {
        alias = in.readUTF();
        score = in.readInt();
        moves = in.readInt();
        playTime = in.readInt();
    }

    // Writes no data; instances are only read back from existing streams.
    private void writeObject(ObjectOutputStream out) throws IOException
    {

    }
}
