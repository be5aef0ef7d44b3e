/*
 * Parses an SDP text once, in the constructor, into the fields of its video section, which
 * PhoneEngine reads through a call endpoint. A flag follows which m= section each line belongs to.
 * A c= line counts at session level until an address is known, and always inside a video section.
 * The remaining attributes count only inside a video section.
 */
package app.async;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The video media section of a call's SDP: its address and port, and per payload type its rtpmap
 * and fmtp values in the SDP's order, with the bandwidth, frame rate and crypto parameters of the section.
 */
public final class MediaDescription
{
    public String address = "";
    public int port = 0;
    /**
     * Bandwidth from the section's b=AS line in kbit/s, 0 when absent.
     */
    public int bandwidth = 0;
    public int framerate = 0;
    /**
     * The key parameters of the section's first a=crypto line, e.g. "inline:KEY".
     */
    public String keyParams = "";
    /**
     * LinkedHashMap keeps the SDP's order, which payloadTypeOf relies on to return the first
     * listed match. A repeated type updates its value but keeps its place.
     */
    public final Map<Integer, String> rtpmap = new LinkedHashMap<Integer, String>();
    public final Map<Integer, String> fmtp = new LinkedHashMap<Integer, String>();

    public MediaDescription(String sdp)
    {
        boolean video = false;
        for (String line : sdp.split("\r?\n"))
        {
            line = line.trim();
            if (line.startsWith("m="))
            {
                video = line.startsWith("m=video ");
                // "m=video 49170 RTP/AVP 96" gives port 49170, and an unreadable port gives 0.
                // With several video sections, the last one wins.
                if (video) port = PhoneEngine.toInt(line.split(" ")[1], 0);
            }
            else if (line.startsWith("c=") && (video || address.length() < 1))
            {
                String[] parts = line.split(" ");
                // The last word of the line is taken as the address, the part after "IN IP4". A
                // video section's own c= line replaces the session-level one.
                address = parts[parts.length - 1];
            }
            else if (!video) continue;
            else if (line.startsWith("b=AS:")) bandwidth = PhoneEngine.toInt(line.substring(5), 0);
            else if (line.startsWith("a=framerate:")) framerate = (int) Double.parseDouble(line.substring(12).trim());
            else if (line.startsWith("a=crypto:") && keyParams.length() < 1)
            {
                String[] parts = line.split(" ");
                if (parts.length > 2) keyParams = parts[2];
            }
            else if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:"))
            {
                int space = line.indexOf(' ');
                if (space < 0) continue;
                int colon = line.indexOf(':');
                // For "a=rtpmap:96 H264/90000" the type is the text between the first colon and
                // the first space, 96, and the value is "H264/90000". A line without a space is
                // skipped, and an unreadable type is stored under -1.
                int pt = PhoneEngine.toInt(line.substring(colon + 1, space), -1);
                (line.startsWith("a=rtpmap:") ? rtpmap : fmtp).put(pt, line.substring(space + 1).trim());
            }
        }
    }

    /**
     * The rtpmap of the payload type, e.g. "H264/90000", or "" when the section has none.
     */
    public String describe(int payloadType)
    {
        String map = rtpmap.get(payloadType);
        return map == null ? "" : map;
    }

    /**
     * The first listed payload type whose rtpmap names the codec, or -1.
     */
    public int payloadTypeOf(String codecName)
    {
        for (Map.Entry<Integer, String> entry : rtpmap.entrySet())
        {
            // The name must be followed by a slash, so "h264" matches "H264/90000" but not
            // "H264-SVC/90000"; case is ignored.
            if (entry.getValue().toUpperCase().startsWith(codecName.toUpperCase() + "/")) return entry.getKey();
        }
        return -1;
    }
}
