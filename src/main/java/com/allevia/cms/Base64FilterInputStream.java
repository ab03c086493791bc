/*
 * Extracts the bytes between a -----BEGIN CMS----- marker and a -----END CMS----- marker from the
 * wrapped stream and drops every CR and LF, so a Base64 decoder stacked on top sees only the
 * encoded body. The array read drains an internal buffer and calls fillBuffer whenever that buffer
 * is empty. fillBuffer runs a byte-by-byte state machine that matches the markers and writes the
 * bytes it keeps straight into the buffer. Partial marker matches stay in fields between fills, so
 * a marker split across two underlying reads is still found.
 */
package com.allevia.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Потоковый Base64FilterInputStream для извлечения данных между маркерами
 * -----BEGIN CMS----- и -----END CMS-----
 * для последующего декодирования через Base64InputStream
 */
public class Base64FilterInputStream extends FilterInputStream {

    private final static byte[] BEGIN_MARKER = "-----BEGIN CMS-----".getBytes();
    private final static byte[] END_MARKER = "-----END CMS-----".getBytes();
    private static final int BUFFER_SIZE = 8192;

    /**
     * LOOKING_FOR_BEGIN drops text before the BEGIN marker, READING_DATA emits bytes until END
     * matches, and DONE ends the stream once the buffer is drained.
     */
    private enum State { LOOKING_FOR_BEGIN, READING_DATA, DONE }

    /**
     * Output waits here between bufferPos and bufferLength; fillBuffer writes from index 0, so it
     * may only run after read has copied everything out.
     */
    private final byte[] buffer;
    private State state;
    private int bufferPos;
    private int bufferLength;
    /**
     * Count of marker bytes matched so far, which is also the index of the next expected marker
     * byte; kept across fillBuffer calls.
     */
    private int markerMatchPos;
    private final byte[] lookaheadBuffer;
    private int lookaheadLength;

    public Base64FilterInputStream(InputStream in) {
        super(in);
        this.bufferPos = 0;
        this.bufferLength = 0;
        this.state = State.LOOKING_FOR_BEGIN;
        this.markerMatchPos = 0;
        this.lookaheadLength = 0;

        int maxMarkerLength = Math.max(BEGIN_MARKER.length, END_MARKER.length);
        this.lookaheadBuffer = new byte[maxMarkerLength];
        // Запас под накопленные байты маркера, возвращаемые при несовпадении
        this.buffer = new byte[BUFFER_SIZE + maxMarkerLength];
    }

    @Override
    public int read() throws IOException {
        // Delegates to the array form so the marker logic lives in one place; the mask gives
        // 0..255, keeping -1 free for end of stream.
        byte[] singleByte = new byte[1];
        int result = read(singleByte, 0, 1);
        return result == -1 ? -1 : singleByte[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        if (state == State.DONE && bufferPos >= bufferLength) {
            return -1;
        }

        int totalBytesRead = 0;

        while (totalBytesRead < len) {
            // Если буфер исчерпан, заполняем его новыми данными
            if (bufferPos >= bufferLength) {
                bufferLength = fillBuffer();
                bufferPos = 0;

                // -1 means input ended or END was already seen; break so the bytes already copied
                // are still returned.
                if (bufferLength < 0) {
                    break;
                }

                if (bufferLength == 0 && state == State.DONE) {
                    break;
                }

                if (bufferLength == 0) {
                    continue;
                }
            }

            int bytesToCopy = Math.min(len - totalBytesRead, bufferLength - bufferPos);
            System.arraycopy(buffer, bufferPos, b, off + totalBytesRead, bytesToCopy);
            bufferPos += bytesToCopy;
            totalBytesRead += bytesToCopy;
        }

        // Returns -1 only when this call copied nothing, because len is at least 1 at this point.
        return totalBytesRead > 0 ? totalBytesRead : -1;
    }

    /**
     * Returns the length of the next output chunk in buffer, or -1 when input is exhausted or END
     * was matched. It keeps reading the wrapped stream until BUFFER_SIZE output bytes are gathered
     * or END matches, so one call can span several underlying reads.
     */
    private int fillBuffer() throws IOException {
        if (state == State.DONE) {
            return -1;
        }

        byte[] tempBuffer = new byte[BUFFER_SIZE];
        int tempPos = 0;

        while (tempPos < BUFFER_SIZE && state != State.DONE) {
            int bytesRead = in.read(tempBuffer, 0, BUFFER_SIZE - tempPos);
            // A half-matched marker at end of input is emitted as data, so input ending in
            // "-----EN" yields those seven bytes.
            if (bytesRead == -1) {
                // Конец входных данных
                if (lookaheadLength > 0 && state != State.DONE) {
                    // Попробуем обработать оставшиеся байты в lookahead буфере
                    int processed = processLookahead(tempPos);
                    tempPos += processed;

                    // Сбросим состояние
                    lookaheadLength = 0;
                    markerMatchPos = 0;
                }
                // If this fill produced nothing, switch to DONE so later reads return -1 without
                // touching the wrapped stream again.
                if (tempPos == 0) {
                    state = State.DONE;
                    return -1;
                }
                break;
            }
            for (int i = 0; i < bytesRead; i++) {
                byte currentByte = tempBuffer[i];

                // Пропускаем символы переноса строк и возврата каретки
                if (currentByte == '\r' || currentByte == '\n') {
                    continue;
                }

                if (state == State.DONE) {
                    break;
                }

                switch (state) {
                    case LOOKING_FOR_BEGIN:
                        if (currentByte == BEGIN_MARKER[markerMatchPos]) {
                            // Добавляем в lookaheadBuffer и продолжаем поиск маркера
                            if (lookaheadLength < lookaheadBuffer.length) {
                                lookaheadBuffer[lookaheadLength++] = currentByte;
                            }
                            markerMatchPos++;
                            if (markerMatchPos == BEGIN_MARKER.length) {
                                state = State.READING_DATA;
                                markerMatchPos = 0;
                                lookaheadLength = 0; // Сбрасываем, так как маркер найден
                                // Resetting tempPos drops the pre-marker text written in this
                                // fill. Text returned by an earlier fill, or input with no BEGIN
                                // marker at all, passes through as data.
                                tempPos = 0; // Текст перед маркером не является данными
                            }
                        } else {
                            // Если не совпало, возвращаем накопленные байты в основной буфер
                            if (markerMatchPos > 0) {
                                // On a broken match the held prefix is written back before the
                                // current byte, keeping input order. The extra buffer room absorbs
                                // this near the limit: tempPos 8190 plus five held dashes and one
                                // byte reaches 8196 of 8211.
                                for (int j = 0; j < markerMatchPos && tempPos < buffer.length; j++) {
                                    buffer[tempPos++] = lookaheadBuffer[j];
                                }
                                markerMatchPos = 0;
                                lookaheadLength = 0;
                            }
                            // Добавляем текущий байт
                            if (tempPos < buffer.length) {
                                buffer[tempPos++] = currentByte;
                            }
                        }
                        break;

                    case READING_DATA:
                        // Проверяем, совпадает ли текущий байт с маркером END_MARKER
                        if (currentByte == END_MARKER[markerMatchPos]) {
                            if (lookaheadLength < lookaheadBuffer.length) {
                                lookaheadBuffer[lookaheadLength++] = currentByte;
                            }
                            markerMatchPos++;
                            // The END marker bytes are never emitted, and DONE stops both the byte
                            // loop and the outer read loop.
                            if (markerMatchPos == END_MARKER.length) {
                                state = State.DONE;
                                lookaheadLength = 0;
                                markerMatchPos = 0;
                            }
                        } else {
                            // Если не совпало, добавляем накопленные байты в буфер
                            if (markerMatchPos > 0) {
                                for (int j = 0; j < markerMatchPos && tempPos < buffer.length; j++) {
                                    buffer[tempPos++] = lookaheadBuffer[j];
                                }
                                markerMatchPos = 0;
                                lookaheadLength = 0;
                            }
                            // Добавляем текущий байт
                            if (tempPos < buffer.length) {
                                buffer[tempPos++] = currentByte;
                            }
                        }
                        break;
                }
            }
        }

        // Если у нас есть новые данные, возвращаем их количество
        // Возврат нуля только если ничего не добавлено И состояние все еще не DONE
        if (tempPos > 0) {
            return tempPos;
        } else {
            // When there is no output, this returns -1 after END and 0 otherwise, and read treats
            // 0 as a cue to fill again.
            return state == State.DONE ? -1 : 0;
        }
    }

    /**
     * Appends the held marker prefix at currentPos without passing the end of buffer and returns
     * how many bytes it wrote.
     */
    private int processLookahead(int currentPos) {
        int processed = 0;
        // Переносим байты из lookaheadBuffer в buffer, исключая переносы строк и возврат каретки
        for (int i = 0; i < lookaheadLength && currentPos + processed < buffer.length; i++) {
            byte b = lookaheadBuffer[i];
            if (b != '\r' && b != '\n') {
                buffer[currentPos + processed] = b;
                processed++;
            }
        }
        return processed;
    }
}
