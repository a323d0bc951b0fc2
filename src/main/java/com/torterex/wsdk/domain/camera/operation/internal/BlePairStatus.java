/*
 * Turns a JSON reply into a pairing state. newInstance reads the stream with Gson into
 * PairStatusResponse, then State.getState maps its integer pairing_status onto an enum constant,
 * which is wrapped in an immutable BlePairStatus. The reader is closed in a finally block, so the
 * stream is released even when parsing throws.
 */
package com.torterex.wsdk.domain.camera.operation.internal;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.torterex.common.GPStreamUtil;

import java.io.InputStream;
import java.io.InputStreamReader;

public class BlePairStatus
{
    public static BlePairStatus newInstance(InputStream jsonData)
    {
        InputStreamReader jsonReader = new InputStreamReader(jsonData);
        PairStatusResponse responseObj;
        try
        {
            responseObj = new Gson().fromJson(jsonReader, PairStatusResponse.class);
        }
        finally
        {
            GPStreamUtil.closeQuietly(jsonReader);
        }
        return new BlePairStatus(State.getState(responseObj.pairingStatus));
    }

    public enum State
    {
        Unknown(-1),
        Idle(0),
        Connecting(1),
        Connected(2),
        Paired(3);
        
        private final int mValue;

        private State(int value)
        {
            mValue = value;
        }
        
        /**
         * Scans every constant in turn and returns the first whose value matches. A value with no
         * match, such as 7, yields Unknown, while 3 yields Paired.
         */
        static State getState(int value)
        {
            State blePairStatus = Unknown;
            for(State pairStatus : State.values())
            {
                if(pairStatus.mValue == value)
                {
                     blePairStatus = pairStatus;
                     break;
                }
            }           
            
            return blePairStatus;
        }
    }
    
    static class PairStatusResponse
    {
        /**
         * Gson leaves this at 0 when the key is absent, and getState maps 0 to Idle rather than
         * Unknown.
         */
        @SerializedName("pairing_status")
        public int pairingStatus;
    }
    
    private final State state;

    public State getState()
    {
        return state;
    }
    
    public BlePairStatus(State state)
    {
        this.state = state;
    }
}
