/*
 * Wraps an InputStream with a 1024-byte buffer whose position and count are public, so callers can
 * use the InputStream methods or call fillBuffer and drain buffer from bufferPos themselves,
 * resetting both fields. fillBuffer is the only place that reads the source, and read and skip go
 * through it. After end of stream, eof stays set and reads return -1. close drops the source and
 * the buffer, after which fillBuffer throws.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BufferedInput extends InputStream 
{
	
	private InputStream source;
	
	public byte[] buffer;
	
	public int bufferedCount;
	
	public int bufferPos;
	
	private boolean closed;
	
	public boolean eof;

	public BufferedInput(final InputStream source) 
	{
		this.source = source;
		this.buffer = new byte[1024];
	}

	public final void fillBuffer() throws IOException
	{
		if (this.closed)
		{
			throw new IOException("InputStream closed");
		}
		
		if (this.eof)
		{
			return;
		}
		
		// Refills only once the buffer is empty, and repeats while the source returns 0 bytes; -1
		// marks end of stream.
		while (this.bufferedCount == 0)
		{
			this.bufferPos = 0;
			
			if ((this.bufferedCount = this.source.read(this.buffer, 0, 1024)) == -1)
			{
				this.bufferedCount = 0;
				this.eof = true;
				return;
			}
		}
	}

	public final int read() throws IOException
	{
		this.fillBuffer();
		
		if (this.eof)
		{
			return -1;
		}
		
		--this.bufferedCount;
		
		return this.buffer[this.bufferPos++] & 0xFF;
	}

	public final int read(final byte[] array) throws IOException 
	{
		return this.read(array, 0, array.length);
	}

	public final int read(final byte[] destination, final int offset, final int length)
			throws IOException
	{
		this.fillBuffer();
		
		if (this.eof)
		{
			return -1;
		}
		// Returns at most what is already buffered and refills at most once per call: asking for
		// 3000 bytes with 1024 buffered returns 1024.
		final int count = Math.min(length, this.bufferedCount);
		
		System.arraycopy(this.buffer, this.bufferPos, destination, offset, count);
		
		this.bufferedCount -= count;
		this.bufferPos += count;
		
		return count;
	}

	public final long skip(long n) throws IOException
	{
		final long wanted = n;
		while (n > 0L) 
		{
			this.fillBuffer();
			
			final int count = Math.min((int) n, this.bufferedCount);
			this.bufferedCount -= count;
			this.bufferPos += count;
			n -= count;
			
			if (this.eof) 
			{
				break;
			}
		}
		
		return wanted - n;
	}

	public final int available() 
	{
		return this.bufferedCount;
	}

	public final void close() throws IOException
	{
		this.closed = true;
		
		if (this.source != null)
		{
			this.source.close();
			this.source = null;
		}
		
		this.buffer = null;
	}

	public final synchronized void mark(final int n) 
	{
	}

	public final synchronized void reset()
	{
	}

	public final boolean markSupported() 
	{
		return false;
	}
	
}
