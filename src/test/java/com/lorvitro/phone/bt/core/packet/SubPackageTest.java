package com.lorvitro.phone.bt.core.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The link's framing: a message is split into frames of at most 500 bytes and joined again on the other side. */
@RunWith(RobolectricTestRunner.class)
public class SubPackageTest {
    private final List<String> joined = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    private final DataStateListener listener = new DataStateListener() {
        public void onLooperTimeout() { }
        public void onStart(int type) { }
        public void onSendDone(int type) { }
        public void onBusyChanged(int type, boolean isBusy) { }
        public void onSend(int type, String data) { joined.add(type + ":" + data); }
        public void onSendData(int code, String msg) { errors.add(code); }
    };

    private List<SubPackage> split(int type, String data) {
        SubPackageHelper helper = new SubPackageHelper();
        helper.setListener(listener);
        helper.sendData(type, data);
        List<SubPackage> frames = new ArrayList<>();
        for (SubPackage p; (p = helper.nextPackage()) != null; helper.setSendSuccessful()) frames.add(p);
        return frames;
    }

    @Test
    public void aLongMessageIsSplitAndJoinedWhole() {
        String body = "x".repeat(999) + "é"; // 1001 bytes in UTF-8
        List<SubPackage> frames = split(11, body);
        assertEquals(3, frames.size());
        int[] sizes = {500, 500, 1};
        for (int i = 0; i < 3; i++) {
            SubPackage parsed = new SubPackage();
            assertTrue(parsed.parse(frames.get(i).toBytes()));
            assertEquals(11, parsed.getType());
            assertEquals(i, parsed.getHead().getDataIndex());
            assertEquals(i == 2, parsed.getHead().isOver());
            assertEquals(sizes[i], parsed.getData().length);
        }
        SubPackageParser parser = new SubPackageParser();
        parser.setListener(listener);
        for (SubPackage f : frames) parser.parseData(f.toBytes());
        assertEquals(List.of("11:" + body), joined);
    }

    @Test
    public void aMessageOfExactlyFiveHundredBytesEndsInAOneByteFrame() {
        List<SubPackage> frames = split(4, "y".repeat(500));
        assertEquals(2, frames.size());
        assertEquals(499, frames.get(0).getData().length);
        assertEquals(1, frames.get(1).getData().length);
        assertTrue(frames.get(1).getHead().isOver());
    }

    @Test
    public void cardTransmitBytesSurviveTheLinkAsLatin1() {
        String apdu = new String(new byte[]{2, 0, 1, (byte) 0x90, 0x00, (byte) 0xFF}, java.nio.charset.StandardCharsets.ISO_8859_1);
        List<SubPackage> frames = split(16, apdu);
        assertArrayEquals(new byte[]{2, 0, 1, (byte) 0x90, 0x00, (byte) 0xFF}, frames.get(0).getData());
        SubPackageParser parser = new SubPackageParser();
        parser.setListener(listener);
        parser.parseData(frames.get(0).toBytes());
        assertEquals(List.of("16:" + apdu), joined);
    }

    @Test
    public void aMissingOrForeignFrameIsRefusedNotJoined() {
        List<SubPackage> frames = split(2, "z".repeat(1200));
        SubPackageParser parser = new SubPackageParser();
        parser.setListener(listener);
        parser.parseData(frames.get(0).toBytes());
        parser.parseData(frames.get(2).toBytes()); // frame 1 lost
        assertEquals(List.of(SubPackageParser.ERROR_COUNT), errors);

        errors.clear();
        parser.parseData(frames.get(0).toBytes());
        parser.parseData(split(3, "w".repeat(600)).get(1).toBytes()); // a frame of another message
        assertEquals(List.of(SubPackageParser.ERROR_TYPE), errors);
        assertTrue(joined.isEmpty());

        // an ACK answers each frame: same type, over, no payload
        SubPackage ack = SubPackageHelper.createAck(frames.get(1));
        assertEquals(4, ack.toBytes().length);
        assertEquals(2, ack.getType());
        assertTrue(ack.getHead().isOver());
    }
}
