/*
 * Reassembles incoming bytes, one at a time, into packets and hands each complete one to onPacket.
 * Bytes gather in a 1024-byte buffer. When the first byte is the packet marker, the buffer is
 * parsed again after every byte; otherwise it is treated as a text line ended by 0x00, CR or LF,
 * and that line is only logged. deadline tracks timing: it is 0 when idle, a positive time by
 * which a partly received packet must finish, or a negated time until which incoming bytes are
 * discarded after an error.
 */
package app.printer;

import android.os.SystemClock;
import android.text.TextUtils;

import app.util.HexDispatcher;
import app.util.Logger;
import app.util.NumberValue;
import app.util.TextUtil;

import java.io.InvalidObjectException;

/**
 * PacketReader
 *
 */
public abstract class PacketReader
{
    /** LOG */
    private static Logger log = Logger.get("DzPrinter.PackageReader");

    /** buffer */
    private byte[] buffer = new byte[1024];
    /** count */
    private int count = 0;
    /** deadline */
    private long deadline = 0L;

    /**
     * onByteReceived
     * @param b byte
     */
    public final void onByteReceived(byte b)
    {
        long time = SystemClock.uptimeMillis();
        if (this.deadline != 0)
        {
            // A positive deadline means a partial packet is pending; once that deadline has
            // passed, the partial bytes are dropped.
            if (this.deadline > 0)
            {
                if (time >= this.deadline)
                {
                    if (this.count != 0)
                    {
                        log.error("Ignored data: " + HexDispatcher.toHexStringUpTo(buffer, 0, this.count));
                        this.count = 0;
                    }

                    // A byte arriving within one second after an expired deadline is discarded and
                    // starts a one-second quiet window; a later byte is handled as a fresh start.
                    if (time < this.deadline + 1000)
                    {
                        log.error("Ignored data: 0x" + NumberValue.formatByte(b));
                        this.deadline = -(time + 1000);
                        return;
                    }
                }
            }
            else if (time < -this.deadline)
            {
                // Inside the quiet window each byte is discarded and pushes the window a further
                // second out, so input must stop for a full second before reading resumes.
                log.error("Ignored data: 0x" + NumberValue.formatByte(b));
                this.deadline = -(time + 1000);
                return;
            }
        }

        if (this.processByte(b))
        {
            // A partly received packet must complete within ten seconds of this byte; an empty
            // buffer clears the deadline instead.
            if (this.count > 0)
            {
                this.deadline = time + 1000 * 10;
            }
            else
            {
                this.deadline = 0;
            }
        }
        else
        {
            // An error drops the buffer and discards input for the next second.
            this.deadline = -(time + 1000);
            this.count = 0;
        }
    }

    /**
     * processByte
     * @param b byte
     * @return boolean
     */
    private boolean processByte(byte b)
    {
        // A packet longer than 1024 bytes is treated as an error.
        if (this.count >= buffer.length)
        {
            log.error("Package exceeds max package size!");
            return false;
        }

        buffer[this.count++] = b;

        if (buffer[0] == Packet.endMarker)
        {
            try
            {
                Packet pkg = Packet.parse(buffer, 0, this.count);
                // Null means incomplete, so the bytes are kept and more are awaited.
                if(pkg == null) {
                    return true;  //继续接收数据。
                }

                try {
                    // Exceptions from the handler are printed and swallowed, so a failing handler
                    // call does not stop reception or keep the packet in the buffer.
                    this.onPacket(pkg);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.count = 0;

                return true;
            }
            catch (InvalidObjectException e)
            {
                log.error("Invalid package: " + HexDispatcher.toHexStringUpTo(buffer, 0, this.count));
                e.printStackTrace();

                return false;  //包错误。
            }
        }

        // Non-packet input must start with a byte from 0x00 to 0x7E; a negative signed byte stands
        // for 0x80 or more.
        if (buffer[0] < 0 || buffer[0] >= 0x7F) {
            log.error("Invalid leading byte: " + HexDispatcher.toHexStringUpTo(buffer, 0, this.count));
            return false;
        } else if (b == 0x0 || b == 0x0D || b == 0x0A)	//0x00, CR or LF ends a text command.
        {
            // A lone terminator is simply dropped. Longer lines are decoded and logged but not
            // dispatched anywhere.
            if (this.count > 1) {
                String command = TextUtil.readStringAt(buffer, 0, this.count);
                if (command == null) {
                    log.error("Invalid command: " + HexDispatcher.toHexStringUpTo(buffer, 0, this.count));
                    return false;
                } else {
                    command = command.trim();
                    if (!TextUtils.isEmpty(command) && log.isVerboseEnabled())
                        log.verbose("onReadCommand: " + command);
                }
            }
            this.count = 0;
        }
        return true;
    }

    /**
     * Invoked upon package parsed successfully.
     *
     * @param pkg Packet
     */
    protected abstract void onPacket(Packet pkg);  //Invoked upon package parsed successfully.


    /**
     * Inputs data into [to be parsed] buffer.
     * @param data byte[]
     * @param offset int
     * @param count int
     */
    public final void receive(byte[] data, int offset, int count)
    {
        if (data != null && count > 0) {
            // Each byte goes through onByteReceived, so the timing and framing rules apply to
            // every byte. offset plus count must stay within data.
            for (int i = 0; i < count; ++i)
                this.onByteReceived(data[offset + i]);
        }
    }


    /**
     * setListener
     * @param listener Listener
     */
    public final void setListener(Listener listener)
    {

    }

    /**
     * Listener
     */
    public interface Listener
    {
    }
}
