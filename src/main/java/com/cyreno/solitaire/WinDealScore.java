/*
 * Holds the alias, score, move count and play time of a single won deal. The class writes its own
 * serialized form with a fixed field order. It also supplies a comparator that orders results by
 * move count.
 */
package com.cyreno.solitaire;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;

public class WinDealScore implements Serializable
{
    /**
     * Pins the stream version so that previously saved scores still deserialize after the class is
     * recompiled.
     */
    static final long serialVersionUID = 1L;
    public String alias;
    public int score;
    public int moves;
    public int playTime;

    public WinDealScore() {
    }

    public WinDealScore(String alias, int score, int moves, int playTime) {
        this.alias = alias;
        this.score = score;
        this.moves = moves;
        this.playTime = playTime;
    }

    /**
     * Sorts ascending, so fewer moves comes first; for example, 40 against 52 gives -1, and equal
     * counts give 0.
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
     * Reads the fields in the same order writeObject writes them. A null alias therefore comes
     * back as "." rather than as null.
     */
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException
    {
        alias = in.readUTF();
        score = in.readInt();
        moves = in.readInt();
        playTime = in.readInt();
    }

    // Writes the fields in the order readObject reads them. A null alias (this device's player
    // without a nickname) is written as ".", which the leaderboards also take for this player.
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeUTF(alias == null ? "." : alias);
        out.writeInt(score);
        out.writeInt(moves);
        out.writeInt(playTime);
    }
}
