/*
 * Unit tests of DmccParser that feed frames one ASCII byte at a time. feed() returns the state
 * after the last byte, or the current state for empty text. A frame reads "||:" id "[" status "]"
 * text CR LF. When FOOTER_LF is reached, the test calls startBinary with the payload length: 0
 * ends the message at once, while a positive length moves to BINARY_DATA until writeBinary has
 * delivered that many bytes.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.solvilio.dataman.sdk.DmccParser.ParserState;

public class DmccParserTest {

    private static ParserState feed(DmccParser parser, String text) {
        ParserState state = parser.getState();
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
            state = parser.consume(b);
        }
        return state;
    }

    @Test
    public void responseFrameGivesIdStatusAndText() {
        DmccParser parser = new DmccParser(null);
        assertEquals(ParserState.FOOTER_LF, feed(parser, "||:42[0]OK\r\n"));
        parser.startBinary(0);
        assertEquals(ParserState.AT_MESSAGE_END, parser.getState());
        assertEquals(42, parser.getMessage().getCommandId());
        assertEquals(ErrorCode.NO_ERROR, parser.getMessage().getStatus());
        assertEquals("OK", parser.getMessage().getText());
    }

    @Test
    public void bareCarriageReturnInTheTextIsKept() {
        DmccParser parser = new DmccParser(null);
        // Only CR followed by LF ends the text, so the lone CR between a and b stays in it.
        assertEquals(ParserState.FOOTER_LF, feed(parser, "||:6[0]a\rb\r\n"));
        assertEquals("a\rb", parser.getMessage().getText());
    }

    @Test
    public void errorStatusAndBinaryPayload() {
        DmccParser parser = new DmccParser(null);
        feed(parser, "||:7[101]\r\n");
        parser.startBinary(0);
        assertEquals(ErrorCode.INVALID_COMMAND, parser.getMessage().getStatus());

        // The text 3 announces the payload length, and the test passes it to startBinary by hand.
        feed(parser, "||:8[0]3\r\n");
        parser.startBinary(3);
        assertEquals(ParserState.BINARY_DATA, parser.getState());
        parser.writeBinary(new byte[] {1, 2, 3}, 0, 3);
        assertEquals(ParserState.AT_MESSAGE_END, parser.getState());
        assertArrayEquals(new byte[] {1, 2, 3}, parser.getMessage().getBinaryData().toByteArray());
    }

    @Test
    public void malformedFrameIsRejectedAndTheNextOneParses() {
        DmccParser parser = new DmccParser(null);
        // ERROR comes at the non-digit x, yet the same instance then parses the next frame from
        // its start.
        assertEquals(ParserState.ERROR, feed(parser, "||:x"));
        assertEquals(ParserState.FOOTER_LF, feed(parser, "||:5[0]fine\r\n"));
        assertEquals(5, parser.getMessage().getCommandId());
        assertEquals("fine", parser.getMessage().getText());
    }

    @Test
    public void oversizedBinaryChunkIsAnError() {
        DmccParser parser = new DmccParser(null);
        feed(parser, "||:9[0]2\r\n");
        parser.startBinary(2);
        // Three bytes against an announced length of two put the parser in ERROR.
        parser.writeBinary(new byte[] {1, 2, 3}, 0, 3);
        assertEquals(ParserState.ERROR, parser.getState());
    }
}
