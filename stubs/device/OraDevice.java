/*
 * Stand-in for the Bluetooth accessory (the wearable with a secure element) at the far end of the app's SPP
 * (RFCOMM) link. Not the real firmware: a plain device written from the app's own link and payment code
 * (com.lorvitro.phone.bt.core.*, com.unionpay.blepayservice.BlePayManager). The phone's side (adapter, scan,
 * socket) is played by Robolectric's Bluetooth shadows; a test hands this device the socket's two pipes.
 *
 * Frames: a 4-byte head (type 6 bits, over 1 bit, payload size 9 bits, index 16 bits, big-endian bit order)
 * and up to 500 payload bytes; a head with no payload is an ACK. Every data frame of the app is acknowledged
 * (type 7 device info is answered by a type 7 frame carrying the device's name, which the app takes as the ACK);
 * the frames of a message are joined, and the message is answered:
 *   4 credentials -> 10 "login_success" when userName, psw and clientId are all set, else 10 "login_fail"
 *   8 unbind / erase -> the binding is dropped
 *   15 card command (JSON cmd/ssc/param) -> 15 {"cmd","ssc","status","result"}: 0 init, 1 open channel,
 *      3 close channel, 4 SE status, 5 BTC info, 6 CPLC, 100 add card, 103 delete card (status 1: no such card)
 *   16 APDU frame [2, ssc(2), channel(2), len(2), apdu] -> [2, ssc(2), status 0, len(2), 90 00]
 *   2 calendar, 11 SMS, 3 location, 10 custom strings -> kept.
 * The device can also start a message: ask for the location (3) or end the binding (8).
 */
package device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class OraDevice {
    public final String name;
    public final String mac;
    private final List<String[]> received = new ArrayList<>();
    private final Map<String, String> cards = new LinkedHashMap<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private OutputStream toPhone;
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "OraDevice-send");
        t.setDaemon(true);
        return t;
    });
    private final Semaphore acks = new Semaphore(0);
    private boolean bound;
    private int nextChannel = 1;

    public OraDevice(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    /** The advertisement the device sends: manufacturer data under id 4369 (0x1111) holding its MAC. */
    public byte[] advertisement() {
        byte[] ad = {9, (byte) 0xFF, 0x11, 0x11, 0, 0, 0, 0, 0, 0};
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) ad[4 + i] = (byte) Integer.parseInt(parts[i], 16);
        return ad;
    }

    /** Serves the link: reads the phone's bytes from {@code fromPhone} on its own thread, answers on {@code toPhone}. */
    public void attach(final InputStream fromPhone, OutputStream toPhone) {
        this.toPhone = toPhone;
        Thread t = new Thread(() -> {
            byte[] head = new byte[4];
            while (true) {
                try {
                    if (!readFully(fromPhone, head)) break;
                    int type = (head[0] & 0xFF) >> 2;
                    boolean over = ((head[0] >> 1) & 1) == 1;
                    int size = ((head[0] & 1) << 8) | (head[1] & 0xFF);
                    int index = ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
                    if (size == 0) { // the phone's ACK of the frame in flight
                        acks.release();
                        continue;
                    }
                    byte[] data = new byte[size];
                    if (!readFully(fromPhone, data)) break;
                    onFrame(type, over, index, data);
                } catch (IOException e) {
                    // the phone thread that wrote last has ended: the link itself stays up until it is closed
                    if ("Pipe closed".equals(e.getMessage())) break;
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException stop) {
                        break;
                    }
                }
            }
        }, "OraDevice");
        t.setDaemon(true);
        t.start();
    }

    /** The head as the app packs it: type(6) over(1) size(9) index(16). */
    private static byte[] head(int type, int over, int size, int index) {
        int bits = (type << 26) | (over << 25) | (size << 16) | index;
        return new byte[]{(byte) (bits >>> 24), (byte) (bits >>> 16), (byte) (bits >>> 8), (byte) bits};
    }

    private void onFrame(int type, boolean over, int index, byte[] data) throws IOException {
        if (type == 7) {
            write(type, name.getBytes(StandardCharsets.UTF_8), 0, false); // the name is the ACK of the device info
        } else {
            write(type, new byte[0], 0, false);
        }
        if (index == 0) pending.reset();
        pending.write(data);
        if (!over) return;
        byte[] whole = pending.toByteArray();
        String text = new String(whole, type == 16 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        synchronized (received) {
            received.add(new String[]{String.valueOf(type), text});
            received.notifyAll();
        }
        answer(type, text, whole);
    }

    private void answer(int type, String text, byte[] raw) throws IOException {
        try {
            switch (type) {
                case 4: {
                    JSONObject login = new JSONObject(text);
                    boolean ok = !login.optString("userName").isEmpty() && !login.optString("psw").isEmpty()
                            && !login.optString("clientId").isEmpty();
                    bound = ok;
                    send(10, ok ? "login_success" : "login_fail");
                    break;
                }
                case 8:
                    bound = false;
                    break;
                case 15:
                    send(15, cardReply(new JSONObject(text)).toString());
                    break;
                case 16: {
                    byte[] reply = {2, raw[1], raw[2], 0, 0, 2, (byte) 0x90, 0x00};
                    write(16, reply, 0, true);
                    break;
                }
                default:
                    break;
            }
        } catch (org.json.JSONException e) {
            // not a message this device understands: acknowledged and dropped
        }
    }

    private JSONObject cardReply(JSONObject req) throws org.json.JSONException {
        int cmd = req.getInt("cmd");
        JSONObject param = req.optJSONObject("param");
        JSONObject reply = new JSONObject().put("cmd", cmd).put("ssc", req.getInt("ssc"));
        JSONObject result = new JSONObject();
        int status = 0;
        switch (cmd) {
            case 1: result.put("channelID", nextChannel++).put("slectResp", "9000"); break;
            case 4: result.put("seStatus", "0000"); break;
            case 5: result.put("btcinfo", mac.replace(":", "")); break;
            case 6: result.put("cplc", "9F7F2A" + mac.replace(":", "")); break;
            case 100:
                synchronized (cards) { cards.put(param.optString("oraCardID"), param.toString()); }
                break;
            case 103:
                synchronized (cards) { status = cards.remove(param.optString("oraCardID")) != null ? 0 : 1; }
                break;
            default: break;
        }
        return reply.put("status", status).put("result", result);
    }

    /** Sends a whole message to the phone in frames of at most 500 bytes, each after the last was acknowledged. */
    public void send(int type, String text) {
        byte[] all = text.getBytes(type == 16 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        for (int i = 0, index = 0; i < all.length; i += 500, index++) {
            int n = Math.min(500, all.length - i);
            byte[] part = new byte[n];
            System.arraycopy(all, i, part, 0, n);
            write(type, part, index, i + n >= all.length);
        }
    }

    /**
     * Frames go out one at a time from one thread, with a pause after each so that the phone reads each
     * frame on its own; a data frame waits for the phone's ACK (the phone acknowledges data, not ACKs or names).
     */
    private void write(final int type, final byte[] data, final int index, final boolean over) {
        final boolean waitAck = data.length > 0 && type != 7;
        sender.execute(() -> {
            try {
                acks.drainPermits();
                toPhone.write(concat(head(type, over || data.length == 0 ? 1 : 0, data.length, index), data));
                toPhone.flush();
                if (waitAck) acks.tryAcquire(3, TimeUnit.SECONDS);
                Thread.sleep(100);
            } catch (IOException | InterruptedException e) {
                // the link is gone
            }
        });
    }

    /** Asks the phone for its location. */
    public void requestLocation() {
        send(3, "{\"request\":\"location\"}");
    }

    /** The user ends the binding on the device itself. */
    public void unbindFromDevice() {
        bound = false;
        send(8, "unbind");
    }

    public boolean isBound() {
        return bound;
    }

    /** The cards the device holds (oraCardID -> the card's data). */
    public Map<String, String> cards() {
        synchronized (cards) { return new LinkedHashMap<>(cards); }
    }

    /** The messages of the given type the device received, oldest first. */
    public List<String> received(int type) {
        List<String> out = new ArrayList<>();
        synchronized (received) {
            for (String[] m : received) if (m[0].equals(String.valueOf(type))) out.add(m[1]);
        }
        return out;
    }

    /** Waits up to {@code millis} for a message of the given type; null if none came. */
    public String await(int type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (received) {
            while (received(type).isEmpty() && System.currentTimeMillis() < end) received.wait(50);
        }
        List<String> got = received(type);
        return got.isEmpty() ? null : got.get(got.size() - 1);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static boolean readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) return false;
            off += n;
        }
        return true;
    }
}
