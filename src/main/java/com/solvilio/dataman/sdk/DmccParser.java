package com.solvilio.dataman.sdk;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Byte-by-byte state machine for DMCC frames. The header starts with "||", then has an optional
 * checksum digit, ":" and a command id, or "::" and a response id, then an optional ";" flag, then
 * '>' for a command or "[status]" for a response. The text ends at CR LF, and trailing binary data
 * is fed through startBinary and writeBinary. For example, "||:42[0]OK\r\n" gives command id 42,
 * NO_ERROR and the text "OK".
 */
class DmccParser {
    private ChecksumType checksumType;
    private DmccMessage message;
    private Charset charset;
    private Logger logger;

    private StringBuilder token;
    private Boolean escapePending;
    private List<Byte> payloadBytes;
    private int binaryRemaining;
    private int binaryLength;

    DmccParser(Logger logger) {
        message = new DmccMessage();
        charset = Charset.forName("US-ASCII");
        token = new StringBuilder();
        payloadBytes = new ArrayList<>();

        reset();
        this.logger = logger;
    }

    /**
     * A finished or failed message is dropped before the next byte. FOOTER_LF is not reset here,
     * so the caller must call startBinary or reset after the text.
     */
    private void resetIfFinished() {
        if (state == ParserState.EMPTY || state == ParserState.AT_MESSAGE_END) {
            reset();
        }

        if (state == ParserState.ERROR) {
            reset();
        }
    }

    DmccMessage getMessage() {
        return this.message;
    }

    ParserState getState() {
        return state;
    }

    int getBinaryLength() {
        return binaryLength;
    }

    /**
     * Clears the parser state, readying it to parse a new message.
     */
    void reset() {
        checksumType = ChecksumType.NoChecksum;
        // A new DmccMessage is made rather than clearing the old one, so a message taken earlier
        // from getMessage keeps its contents.
        message = new DmccMessage();
        setState(ParserState.EMPTY);
        token.setLength(0);
        escapePending = false;
        payloadBytes.clear();

        binaryRemaining = 0;
        binaryLength = 0;
    }

    private Boolean parseResponseId(String token) {
        boolean success = false;
        try {
            // Tokens hold only ASCII digits, so parsing fails only on int overflow, e.g.
            // "9999999999".
            int responseId = Integer.parseInt(token);
            message.setResponseId(responseId);
            success = true;
        } catch (NumberFormatException e) {
            reportError(String.format("invalid response id: %s", token));
        }
        return success;
    }

    //region Nested types

    /**
     * Contains the possible states of the parser.
     */
    enum ParserState {
        /**
         * The initial state
         */
        EMPTY,

        /**
         * An error has been encountered.
         */
        ERROR,

        /**
         * The end of the message header has been reached but the end of the footer has not.
         */
        AT_HEADER_END,

        /**
         * The end of the footer has been reached.
         */
        AT_MESSAGE_END,

        /**
         * The first of the two vertical bars starting the header has been encountered.
         */
        HEADER_BAR1,

        /**
         * The second of the two vertical bars starting the header has been encountered.
         */
        HEADER_BAR2,

        /**
         * Currently parsing the checksum type.
         */
        HEADER_CHECKSUM_TYPE,

        /**
         * The first of the two colons in the header has been encountered.
         */
        HEADER_COLON1,

        /**
         * Currently parsing the command ID.
         */
        HEADER_COMMAND_ID,

        /**
         * The semicolon in the header has been encountered.
         */
        HEADER_SEMICOLON,

        /**
         * Currently parsing the response mode flag.
         */
        HEADER_RESP_MODE_FLAG,

        /**
         * The end of the header has been reached.
         */
        HEADER_COMMAND_END,

        /**
         * Currently parsing the message payload.
         */
        PAYLOAD,

        /**
         * Currently parsing the checksum in the footer.
         */
        CHECKSUM,

        /**
         * A carriage return in the footer has been encountered.
         */
        FOOTER_CR,

        /**
         * A line feed in the footer has been encountered. The end of the footer has been reached.
         */
        FOOTER_LF,
        HEADER_COLON2,
        HEADER_RESPONSE_ID,
        STATUS_OPEN_BRACKET,
        STATUS_CODE,
        STATUS_CLOSE_BRACKET,
        BINARY_DATA,
        HEADER_FIRST_NUM
    }

    //endregion

    private Boolean parseCommandId(String token) {
        // Same overflow-only failure as parseResponseId, and the state becomes ERROR.
        try {
            int commandId = Integer.parseInt(token);
            message.setCommandId(commandId);
            return true;
        } catch (NumberFormatException e) {
            reportError(String.format("invalid command id: %s", token));
            return false;
        }
    }

    private void reportError(String error) {
        log("DMCC parser", String.format("parse error: %s", error));
        setState(ParserState.ERROR);
    }

    private ParserState state;

    /**
     * Undoes escapes. A backslash before " t r n | gives that character, a doubled backslash gives
     * one, and other escapes keep both bytes. An unescaped CR moves to FOOTER_CR, and the LF after
     * it ends the text; any other byte after it makes that CR text again.
     */
    private void handlePayloadByte(byte b) {
        if (state == ParserState.FOOTER_CR && b != '\r' && b != '\n') {
            payloadBytes.add((byte) '\r');
            setState(ParserState.PAYLOAD);
        }
        switch (b) {
            case '\r':
                if (state == ParserState.FOOTER_CR)
                    payloadBytes.add(b);
                else {
                    // Preview a CR that is not preceded by a backslash.
                    // The next character will determine whether this is a
                    // CR|LF sequence (interpreted as the footer) or
                    // part of the payload.
                    if (escapePending) {
                        // A backslash right before CR is not an escape and is kept as a literal
                        // backslash.
                        payloadBytes.add((byte) '\\');
                        escapePending = false;
                    }

                    setState(ParserState.FOOTER_CR);
                }
                break;
            case '\n':
                if (state == ParserState.FOOTER_CR) {
                    setState(ParserState.FOOTER_LF);
                    if (checksumType == ChecksumType.XorAtFooter) {
                        // A checksummed frame needs at least the checksum byte, so an empty
                        // payload is an error.
                        if (payloadBytes.size() < 1) {
                            reportError("missing checksum byte");
                            break;
                        }
                        // The trailing checksum byte is dropped without being verified.
                        byte checksum = payloadBytes.get(payloadBytes.size() - 1);
                        payloadBytes.remove(payloadBytes.size() - 1);
                    }
                    if (state != ParserState.ERROR) {
                        // Decoded as US-ASCII, so bytes above 0x7F become the replacement
                        // character.
                        String text = new String(toByteArray(payloadBytes), charset);
                        message.setText(text);
                        payloadBytes.clear();
                    }
                } else {
                    if (escapePending) {
                        // A backslash right before a bare LF is kept, as before a CR.
                        payloadBytes.add((byte) '\\');
                        escapePending = false;
                    }
                    payloadBytes.add(b);
                }
                break;
            case '\\':
                if (escapePending) {
                    // A backslash escaped by the previous one.
                    payloadBytes.add((byte) '\\');
                    escapePending = false;
                } else {
                    // This backslash may start an escape sequence, so hold it.
                    escapePending = true;
                }
                break;

            default:
                if (escapePending) {
                    // The previous byte was a backslash starting an escape sequence.
                    switch (b) {
                        case '"':
                            payloadBytes.add((byte) '"');
                            break;
                        case 't':
                            payloadBytes.add((byte) '\t');
                            break;
                        case 'r':
                            payloadBytes.add((byte) '\r');
                            break;
                        case 'n':
                            payloadBytes.add((byte) '\n');
                            break;
                        case '|':
                            payloadBytes.add((byte) '|');
                            break;
                        default:
                            // Unknown escape sequences are kept as they are.
                            payloadBytes.add((byte) '\\');
                            payloadBytes.add(b);
                            // %d logs the byte as a decimal number, e.g. "\q" logs 113.
                            log("DMCC parser", String.format("invalid escaped character: '%d', accepted as '\\%d'", b, b));
                            break;
                    }
                    escapePending = false;
                } else
                    payloadBytes.add(b);
                break;
        }
    }

    /**
     * Per-byte path for BINARY_DATA. The last expected byte ends the message, so the next consume
     * starts a new one.
     */
    private void writeBinaryByte(byte b) {
        message.getBinaryData().write(b & 0xFF);
        binaryRemaining -= 1;
        if (binaryRemaining == 0)
            setState(ParserState.AT_MESSAGE_END);
    }

    private Boolean parseStatusCode(String token) {
        try {
            int statusCode = Integer.parseInt(token);
            message.setStatusCode(statusCode);
            return true;
        } catch (NumberFormatException e) {
            reportError(String.format("invalid status code: %s", token));
            return false;
        }
    }

    void setState(ParserState state) {
        this.state = state;
    }

    /**
     * A length of 0 or less ends the message at once with no binary part.
     */
    void startBinary(int len) {
        if (len > 0) {
            binaryRemaining = len;
            message.setBinaryData(new ByteArrayOutputStream(binaryRemaining));
            setState(ParserState.BINARY_DATA);
        } else
            setState(ParserState.AT_MESSAGE_END);
    }

    /**
     * Bulk write. A chunk larger than the remaining count sets ERROR and writes nothing, so the
     * caller must split at the message end. With 10 bytes left, pass 10 and parse the rest as the
     * next message.
     */
    void writeBinary(byte[] data, int offset, int length) {

        if (binaryRemaining < length) {
            setState(ParserState.ERROR);
            return;
        }

        message.getBinaryData().write(data, offset, length);

        binaryRemaining -= length;
        if (binaryRemaining == 0) {
            setState(ParserState.AT_MESSAGE_END);
        }
    }

    /**
     * Compared as text, so only "0" and "1" pass. "01" is rejected.
     */
    private Boolean parseChecksumType(String text) {
        Boolean result = true;
        if (text.equals("0"))
            checksumType = ChecksumType.NoChecksum;
        else if (text.equals("1"))
            checksumType = ChecksumType.XorAtFooter;
        else {
            result = false;
            reportError(String.format("invalid checksum type: %s", text));
        }
        return result;
    }

    /**
     * Applies the specified byte to the current parser state.
     * A finished or failed message is discarded before the byte is applied,
     * so the {@link DmccParser} recovers from an invalid message.
     *
     * @param b The byte to consume
     */
    ParserState consume(byte b) {

        // A byte that triggers an error is not re-parsed, and parsing restarts with the next byte.
        // Garbage before "||" is therefore skipped one byte at a time, logging one error per byte.
        resetIfFinished();

        // Bytes above 0x7F decode to the replacement character, which matches no digit or
        // delimiter and so is an error in header states.
        String sourceChr = new String(new byte[] {b}, charset);
        char chr = sourceChr.charAt(0);

        switch (state) {
            case EMPTY:
                if (b == '|')
                    setState(ParserState.HEADER_BAR1);
                else
                    reportUnexpectedByte(true, b);
                break;

            case HEADER_BAR1:
                if (b == '|')
                    setState(ParserState.HEADER_BAR2);
                else
                    reportUnexpectedByte(false, b);
                break;

            case HEADER_BAR2:
                // Next we could receive either
                //    (.) the checksum type or
                //    (:) an opening colon to signify the start of a device ID or
                //    (>) the final command delimiter or
                //    ([) the start of a response
                //    (;) the response mode flag
                if (Character.isDigit(chr)) {
                    token.append(chr);
                    setState(ParserState.HEADER_FIRST_NUM);
                } else if (chr == ':') {
                    setState(ParserState.HEADER_COLON1);
                } else if (chr == ';') {
                    setState(ParserState.HEADER_SEMICOLON);
                } else if (chr == '>') {
                    setState(ParserState.HEADER_COMMAND_END);
                } else if (chr == '[') {
                    message.setMessageType(MessageType.Response);
                    setState(ParserState.STATUS_OPEN_BRACKET);
                } else {
                    reportError(String.format("invalid character after second bar: 0x%02X", b));
                }
                break;
            case HEADER_FIRST_NUM:
                // Several digits are gathered, but only a single "0" or "1" passes
                // parseChecksumType, so "12:" is an error.
                if (Character.isDigit(chr)) {
                    token.append(chr);
                } else {
                    // Checksum type.
                    // The leading vertical bar has already been
                    // disposed of and a response ID has not yet been
                    // read, so this digit is interpreted as the checksum
                    // type.
                    if (parseChecksumType(token.toString())) {
                        if (chr == ':')
                            setState(ParserState.HEADER_COLON1);
                        else if (chr == ';') {
                            setState(ParserState.HEADER_SEMICOLON);
                        } else if (chr == '>') {
                            message.setMessageType(MessageType.Command);
                            setState(ParserState.HEADER_COMMAND_END);
                        } else if (chr == '[') {
                            message.setMessageType(MessageType.Response);
                            setState(ParserState.STATUS_OPEN_BRACKET);
                        } else
                            reportError(String.format("invalid character after header number: 0x%02X", b));
                    }
                }
                break;
            case HEADER_COLON1:
                if (Character.isDigit(chr)) {
                    token.setLength(0);
                    token.append(chr);
                    setState(ParserState.HEADER_COMMAND_ID);
                } else if (chr == ':')
                    setState(ParserState.HEADER_COLON2);
                else if (chr == ';') {
                    setState(ParserState.HEADER_SEMICOLON);
                } else if (chr == '>') {
                    message.setMessageType(MessageType.Command);
                    setState(ParserState.HEADER_COMMAND_END);
                } else if (chr == '[') {
                    message.setMessageType(MessageType.Response);
                    setState(ParserState.STATUS_OPEN_BRACKET);
                } else
                    reportError(String.format("invalid character after header colon: 0x%02X", b));
                break;
            case HEADER_COMMAND_ID:
                // Next we expect
                //    (.) another digit to finish building the command ID or
                //    (;) a semicolon starting the response mode flag or
                //    (>) the final command delimiter or
                //    ([) the start of a response
                if (Character.isDigit(chr))
                    token.append(chr);
                else {
                    // At this point, the command ID is known.
                    String tokenValue = token.toString();
                    // No ':' is accepted after a command id, so a response id can only follow "::"
                    // with the command id left out.
                    if (parseCommandId(tokenValue)) {
                        if (chr == ';') {
                            setState(ParserState.HEADER_SEMICOLON);
                        } else if (chr == '>') {
                            message.setMessageType(MessageType.Command);
                            setState(ParserState.HEADER_COMMAND_END);
                        } else if (chr == '[') {
                            message.setMessageType(MessageType.Response);
                            setState(ParserState.STATUS_OPEN_BRACKET);
                        } else
                            reportError(String.format("invalid character after command id: 0x%02X", b));
                    }
                }
                break;
            case HEADER_SEMICOLON:
                // The flag is a single '0' or '1' digit.
                if (chr == '1') {
                    message.setResponseMode(SendMode.Send);
                    setState(ParserState.HEADER_RESP_MODE_FLAG);
                } else if (chr == '0') {
                    message.setResponseMode(SendMode.DoNotSend);
                    setState(ParserState.HEADER_RESP_MODE_FLAG);
                } else
                    reportError(String.format("invalid character after command id: 0x%02X", b));
                break;
            case HEADER_RESP_MODE_FLAG:
                // Only '>' may follow the flag, so a header with a flag is always a command.
                if (chr == '>') {
                    message.setMessageType(MessageType.Command);
                    setState(ParserState.HEADER_COMMAND_END);
                } else
                    reportError(String.format("invalid character after response mode flag: 0x%02X", b));
                break;
            case HEADER_COMMAND_END:
                // The byte after '>' is already payload, so it goes to handlePayloadByte instead
                // of being skipped. "||>\r\n" gives empty text.
                setState(ParserState.PAYLOAD);
                handlePayloadByte(b);
                break;
            case HEADER_COLON2:
                if (Character.isDigit(chr)) {
                    token.setLength(0);
                    token.append(chr);
                    setState(ParserState.HEADER_RESPONSE_ID);
                } else if (chr == ';') {
                    setState(ParserState.HEADER_SEMICOLON);
                } else if (chr == '>') {
                    message.setMessageType(MessageType.Command);
                    setState(ParserState.HEADER_COMMAND_END);
                } else if (chr == '[') {
                    message.setMessageType(MessageType.Response);
                    setState(ParserState.STATUS_OPEN_BRACKET);
                } else
                    reportError(String.format("invalid character after header colon: 0x%02X", b));
                break;
            case HEADER_RESPONSE_ID:
                // We expect
                //    (.) another digit to finish a response ID
                //    (;) a semicolon delimiting the response mode flag
                //    (>) the final command delimiter or
                //    ([) the start of a response
                if (Character.isDigit(chr))
                    token.append(chr);
                else {
                    if (parseResponseId(token.toString())) {
                        if (chr == ';') {
                            setState(ParserState.HEADER_SEMICOLON);
                        } else if (chr == '>') {
                            message.setMessageType(MessageType.Command);
                            setState(ParserState.HEADER_COMMAND_END);
                        } else if (chr == '[') {
                            message.setMessageType(MessageType.Response);
                            setState(ParserState.STATUS_OPEN_BRACKET);
                        } else
                            reportError(String.format("invalid character after response id: 0x%02X", b));
                    }
                }
                break;
            case STATUS_OPEN_BRACKET:
                if (Character.isDigit(chr)) {
                    token.setLength(0);
                    token.append(chr);
                    setState(ParserState.STATUS_CODE);
                } else
                    reportError(String.format("invalid character after opening bracket: 0x%02X", b));
                break;
            case STATUS_CODE:
                if (Character.isDigit(chr))
                    token.append(chr);
                else if (parseStatusCode(token.toString())) {
                    if (chr == ']') {
                        setState(ParserState.STATUS_CLOSE_BRACKET);
                    } else
                        reportError(String.format("invalid character in status code: 0x%02X", b));
                }
                break;
            case STATUS_CLOSE_BRACKET:
                // As after '>', the byte after ']' is the first payload byte.
                setState(ParserState.PAYLOAD);
                handlePayloadByte(b);
                break;
            case PAYLOAD:
            case FOOTER_CR:
                handlePayloadByte(b);
                break;
            // Bytes are ignored here until the caller calls startBinary, which moves on to
            // BINARY_DATA or AT_MESSAGE_END.
            case FOOTER_LF:
            case AT_MESSAGE_END:
                break;
            case BINARY_DATA:
                writeBinaryByte(b);
                break;
            default:
                // Reached for states with no case above, such as HEADER_CHECKSUM_TYPE. ERROR never
                // gets here because resetIfFinished clears it first.
                reportError(String.format("invalid parser state: %s", state.toString()));
                break;
        }

        return state;
    }

    /**
     * Only stored for the caller, since startBinary takes its own length.
     */
    void setBinaryLength(int length) {
        binaryLength = length;
    }

    /**
     * Reports an error on the specified byte, reporting it in as much detail as possible.
     *
     * @param first Indicates whether the first vertical bar was expected.
     * @param b     The byte being parsed when the error occured.
     */
    private void reportUnexpectedByte(Boolean first, byte b) {
        String offender;
        // Java bytes are signed, so bytes from 0x80 up are negative and also take this numeric
        // branch.
        if (b < 32) {
            offender = String.format("<0x%02X>", b);
        } else {
            offender = new String(new byte[] {b}, charset);
        }
        reportError(String.format("unexpected byte: %s (%s | is expected)", offender, (first ? "first" : "second")));
    }

    private void log(String tag, String message) {
        if (logger != null && logger.isEnabled()) {
            logger.logMessage(tag, message);
        }
    }

    /**
     * Unboxes the collected payload into a plain array.
     */
    private byte[] toByteArray(List<Byte> bytes) {
        byte[] result = new byte[bytes.size()];
        int index = 0;
        for (byte b : bytes) {
            result[index++] = b;
        }
        return result;
    }
}
