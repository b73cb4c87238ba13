/*
 * Tests BHUartBinder commands against a connected FakeWatch: the codes each call returns, the
 * replies handed to each ICommandCallback, the packets that reach the watch, and how queued and
 * sync commands are handled. Each test first calls connected(), which waits until the connect-time
 * exchange is over, so the later packet counts and replies come only from the test's own commands.
 */
package com.zaltator.protocol.core;

import com.shirajo.ctfit.R;
import com.zaltator.AppTestBase;
import com.zaltator.protocol.core.interfaces.ICommandCallback;
import com.zaltator.standin.AppLauncher;
import com.zaltator.standin.FakeWatch;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CommandsTest extends AppTestBase {
    private final List<BHMessage> replies = new ArrayList<>();
    /**
     * Every reply given to this callback is added to replies in the order it arrives.
     */
    private final ICommandCallback record = replies::add;
    private BHUartBinder binder;
    private FakeWatch watch;

    /** A connected watch whose connect-time info read and firmware check are done. */
    private void connected() {
        watch = watch("C0:11:22:33:44:01", 3);
        connect(watch);
        binder = BHUartBinder.getInstance();
        // The "newest firmware" toast marks the end of the connect-time info read and firmware
        // check.
        waitUntil("the firmware check", () -> AppLauncher.toasted(R.string.device_upgrade_newest));
    }

    @Test
    public void writtenDataIsReadBackAndFindDeviceReachesTheWatch() {
        connected();
        byte[] user = {1, 70, (byte) 175, 30};
        // A return of 0 means the command was accepted; the reply comes later through the
        // callback.
        assertEquals(0, binder.writeUserInfo(user, record));
        assertEquals(0, binder.readUserInfo(record));
        assertEquals(0, binder.findDevice());
        // findDevice passes no callback, so it is seen only through watch.isFinding(), while the
        // write and the read each give one reply.
        waitUntil("the replies", () -> replies.size() == 2 && watch.isFinding());
        assertEquals(BHCommands.OperationID_UserInfo_WRITE, replies.get(0).what);
        // The read reply carries arg3 0 and, as its obj, the same four bytes that were written.
        assertEquals(0, replies.get(1).arg3);
        assertArrayEquals(user, (byte[]) replies.get(1).obj);
    }

    @Test
    public void commandWhileNotConnectedIsRefusedWithoutAPacket() {
        connected();
        binder.disconnect();
        int packets = watch.packets().size();
        // Both calls are refused at once with RESULT_NOT_CONNECTED.
        assertEquals(UartBinderHelper.RESULT_NOT_CONNECTED, binder.findDevice());
        assertEquals(UartBinderHelper.RESULT_NOT_CONNECTED, binder.sendPhotograph(record, true));
        waitUntil("a moment", () -> true);
        // Even after a looper pass, the watch's packet count is unchanged, so no packet was sent
        // for either call.
        assertEquals(packets, watch.packets().size());
        assertFalse(watch.isFinding());
    }

    @Test
    public void queuedCommandsAreWrittenOneAfterTheOtherAndEachReplyGoesToItsCallback() throws Exception {
        connected();
        List<String> log = new ArrayList<>();
        int packets = watch.packets().size();
        binder.sendCallNotification(new byte[]{1}, message -> log.add("call " + message.what));
        binder.sendMessageNotification(new byte[]{2}, message -> log.add("message " + message.what));
        // Sleeping keeps the main looper still: after 300 ms only the first notification has
        // reached the watch, and the second waits in the queue.
        Thread.sleep(300);
        assertEquals(packets + 1, watch.packets().size());
        waitUntil("the replies", () -> log.size() == 2);
        // Each reply goes to its own callback, in order: 19 for the call, 20 for the message.
        assertEquals(Arrays.asList("call 19", "message 20"), log);
        // Byte 1 of the second packet is the command id, 20.
        assertEquals(20, watch.packets().get(packets + 1)[1]);
    }

    @Test
    public void stopSynchronizeDataDropsTheQueuedSyncCommands() {
        connected();
        binder.readDeviceTime(record);
        binder.readAlarmsInfo(record);
        binder.readUserInfo(record);
        // Three sync reads are queued, so the binder reports syncing and refuses the read that
        // checks for it with RESULT_SYNCING.
        assertTrue(binder.isSyncingData());
        assertEquals(UartBinderHelper.RESULT_SYNCING, binder.readAlarmsInfoWithSyncingCheck(record));
        binder.stopSynchronizeData();
        waitUntil("the sync's end", () -> !binder.isSyncingData());
        // Only the date read, the first queued, gets a reply; the alarms and user-info reads are
        // dropped by the stop.
        assertEquals(1, replies.size());
        assertEquals(BHCommands.OperationID_Date_READ, replies.get(0).what);
    }
}
