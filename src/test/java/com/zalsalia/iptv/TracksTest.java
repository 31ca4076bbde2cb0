/*
 * Builds a small Matroska file in memory, serves it, and checks how the bridge lists and selects
 * its audio and subtitle tracks. e, block and entry assemble EBML elements, blocks and track
 * entries. mkv uses them to lay out two PCM audio tracks and two UTF-8 subtitle tracks with one
 * cue each. sum reduces a track array to id-and-label text with a star on each selected track, and
 * last and count read back the events the page was sent. This lets every check compare flat
 * strings.
 */
package com.zalsalia.iptv;

import static org.junit.Assert.assertEquals;

import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

public class TracksTest extends AppTest {

    /**
     * Expected track summaries; A1 carries the name Yorum that mkv gives the second audio entry.
     */
    static final String A0 = "0:0 İNGİLİZCE (RAW)", A1 = "1:0 Yorum", T0 = "2:0 İNGİLİZCE", T1 = "3:0 TÜRKÇE";

    /** An EBML element (id 0: the children alone); children are byte[], String or Long. */
    static byte[] e(int id, Object... kids) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Object k : kids) b.writeBytes(k instanceof String ? ((String) k).getBytes(StandardCharsets.UTF_8)
                : k instanceof Long ? ByteBuffer.allocate(8).putLong((Long) k).array() : (byte[]) k);
        if (id == 0) return b.toByteArray();
        // z is the number of leading zero bytes in id, so the copy below drops them; 0xAE, for
        // example, is written as one byte. The size is always an 8-byte field whose top byte is 1
        // and whose rest holds n.
        int z = Integer.numberOfLeadingZeros(id) / 8, n = b.size();
        return Arrays.copyOfRange(ByteBuffer.allocate(12 + n).putInt(id).putLong(1L << 56 | n)
                .put(b.toByteArray()).array(), z, 12 + n);
    }

    static byte[] block(int track, int ms, byte[] data) {
        // Writes the track number with its high bit set, a 16-bit time in ms, a flag byte of 0x80,
        // then the data.
        return ByteBuffer.allocate(4 + data.length).put((byte) (0x80 | track)).putShort((short) ms)
                .put((byte) 0x80).put(data).array();
    }

    static byte[] entry(long n, long type, String codec, String lang, Object extra) {
        // Assembles an entry from the track number, type, codec, language and any extra children;
        // extra may be an empty array.
        return e(0xAE, e(0xD7, n), e(0x83, type), e(0x86, codec), e(0x22B59C, lang), extra);
    }

    /** Matroska: audio tracks 1 (eng) and 2 (tur, named), subtitle tracks 3 (eng) and 4 (tur). */
    static byte[] mkv() {
        byte[] pcm = e(0xE1, e(0x6264, 16L)), cluster = e(0xE7, 0L);
        // Each pass wraps the growing cluster in id 0, which only concatenates, so children are
        // appended in order. First comes one subtitle group per text track, then twenty 1000 ms
        // steps of 16000 zero bytes for each audio track.
        for (int t = 3; t <= 4; t++)
            cluster = e(0, cluster, e(0xA0, e(0xA1, block(t, 0, (t == 3 ? "Hi" : "Selam").getBytes())), e(0x9B, 20000L)));
        for (int ms = 0; ms < 20000; ms += 1000)
            cluster = e(0, cluster, e(0xA3, block(1, ms, new byte[16000])), e(0xA3, block(2, ms, new byte[16000])));
        return e(0, e(0x1A45DFA3, e(0x4282, "matroska")), e(0x18538067, e(0x1549A966, e(0x2AD7B1, 1000000L)),
                e(0x1654AE6B, entry(1, 2, "A_PCM/INT/LIT", "eng", pcm),
                        entry(2, 2, "A_PCM/INT/LIT", "tur", e(0, pcm, e(0x536E, "Yorum"))),
                        entry(3, 0x11, "S_TEXT/UTF8", "eng", new byte[0]),
                        entry(4, 0x11, "S_TEXT/UTF8", "tur", new byte[0])),
                e(0x1F43B675, cluster)));
    }

    /** Tracks as "id label", a '*' after each selected one, joined by '|'. */
    static String sum(Object arr) {
        try {
            // Accepts either a parsed array or its JSON text, since the getters return strings
            // while the tracks event holds arrays inside an object.
            JSONArray a = arr instanceof JSONArray ? (JSONArray) arr : new JSONArray((String) arr);
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                s.append(i > 0 ? "|" : "").append(o.getString("id")).append(' ').append(o.getString("label"))
                        .append(o.getBoolean("selected") ? "*" : "");
            }
            return s.toString();
        } catch (Exception x) { throw new RuntimeException(x); }
    }

    /** The value of the last event of this type the page received. */
    static String last(String type) throws Exception {
        String v = null;
        for (String s : SCRIPTS) if (s.contains(event(type)))
            v = new JSONArray("[" + s.substring(s.indexOf(event(type)) + 18, s.lastIndexOf(')')) + "]").getString(1);
        return v;
    }

    private void start() throws Exception {
        bridge.play(serve("/t.mkv", reply(200, "video/x-matroska", mkv())), false, 0, 7);
        // Waits until the first subtitle id is listed and the English cue Hi has reached the page,
        // so the file is parsed and playing.
        await("tracks", () -> sum(bridge.getTextTracks()).contains("3:0"));
        await("cue", () -> sent(event("cue") + ",\"Hi\""));
    }

    private static long count(String type) {
        return SCRIPTS.stream().filter(s -> s.contains(event(type))).count();
    }

    @Test public void listsSelectsAndCyclesTracks() throws Exception {
        start();
        assertEquals(A0 + "*|" + A1, sum(bridge.getAudioTracks()));
        assertEquals(T0 + "*|" + T1, sum(bridge.getTextTracks()));
        // Calls getAudioTracks from a separate thread and expects the same answer as on the test
        // thread.
        FutureTask<String> fromBridgeThread = new FutureTask<>(bridge::getAudioTracks);
        new Thread(fromBridgeThread).start();
        await("bridge thread", fromBridgeThread::isDone);
        assertEquals(A0 + "*|" + A1, sum(fromBridgeThread.get()));

        bridge.setTextTrack("3:0");
        await("text 3:0", () -> sum(bridge.getTextTracks()).endsWith("*"));
        // Cycling moves audio from 0:0 to 1:0, so the audio event carries the label Yorum, and the
        // tracks event shows both new selections.
        bridge.cycleAudio();
        await("audio 1:0", () -> sum(bridge.getAudioTracks()).endsWith("*"));
        idle(200);
        assertEquals("Yorum", last("audio"));
        JSONObject tracks = new JSONObject(last("tracks"));
        assertEquals(A0 + "|" + A1 + "*", sum(tracks.getJSONArray("audio")));
        assertEquals(T0 + "|" + T1 + "*", sum(tracks.getJSONArray("text")));

        PlayerView pv = activity.findViewById(R.id.nativePlayer);
        bridge.setSubtitleSize("large");
        idle(20);
        // large sets the subtitle view's default text size fraction to 0.068, read back through
        // reflection.
        assertEquals(0.068f, (float) ReflectionHelpers.getField(pv.getSubtitleView(), "defaultTextSize"), 0);
    }

    @Test public void idsOrdinalsOffAndMismatchedIds() throws Exception {
        start();
        bridge.setTextTrack("off");
        await("text off", () -> !sum(bridge.getTextTracks()).contains("*"));
        // Turning text off sends an empty cue.
        assertEquals("", last("cue"));

        // A bare number is taken as an index from 0, so 1 selects the second track of each kind.
        bridge.setAudioTrack("1");
        bridge.setTextTrack("1");
        await("ordinal 1", () -> sum(bridge.getTextTracks()).endsWith("*") && sum(bridge.getAudioTracks()).endsWith("*"));

        idle(200);
        long n = count("tracks");
        // None of these ids names an audio track: 2:0 is a text track, 9:0 and 0:5 do not exist,
        // and 7 and x do not match either. 1:0 is not a text track, so both selections stay and no
        // tracks event is sent.
        for (String id : new String[] {"2:0", "9:0", "0:5", "7", "x"}) bridge.setAudioTrack(id);
        bridge.setTextTrack("1:0");
        idle(300);
        assertEquals(A0 + "|" + A1 + "*", sum(bridge.getAudioTracks()));
        assertEquals(T0 + "|" + T1 + "*", sum(bridge.getTextTracks()));
        assertEquals(n, count("tracks"));

        // off for audio returns to automatic choice, which selects 0:0 again and leaves the text
        // selection unchanged.
        bridge.setAudioTrack("off");
        await("audio auto", () -> sum(bridge.getAudioTracks()).startsWith(A0 + "*"));
        assertEquals(T0 + "|" + T1 + "*", sum(bridge.getTextTracks()));
    }
}
