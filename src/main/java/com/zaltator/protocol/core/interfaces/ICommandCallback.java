/*
 * Callback that receives a BHMessage once a command gets its reply.
 */
package com.zaltator.protocol.core.interfaces;

import com.zaltator.protocol.core.BHMessage;

public interface ICommandCallback {
    void onCommandCallBack(BHMessage message);
}
