/*
 * Fetches a URL with GET on its own thread and hands the status and body to its owning BaseCanvas.
 * run turns the newline-separated "Name: value" headers string into request properties and reads
 * the status. It then finds the body length from Content-Length, trying the typed lookup, then the
 * string lookup, then a case-insensitive scan of up to 50 header keys, and finally the
 * connection's length. A known length is read in sized chunks; otherwise the body is drained to
 * end of stream through BufferedInput. Once the owner's downloadThread no longer points at this
 * thread, reading stops and nothing is delivered.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

final class DownloadThread extends Thread
{
	BaseCanvas owner;
	String url;
	String headers;
	volatile byte[] body;
	private volatile int contentLength = -1;
	private volatile int bytesRead;
	private volatile HttpConnection connection;
	private volatile InputStream input;

	public final void run()
	{
		// result steps through -9, -11 and then the status or -12 as run advances, and becomes the
		// status only after the body is read, so a failure delivers whichever value was reached.
		int result = -9;
		byte[] responseBody = null;
		String contentEncoding;
		try
		{
			if(this.owner.downloadThread != this) throw new Exception();
			this.connection = new HttpSocketConnection(this.url);
			this.connection.setRequestMethod("GET");
			result = -11;
			if(this.headers != null)
			{
				int colon;
				int lineEnd;
				// Each pass takes the text from pos to the next colon as the name and the text up
				// to the next newline as the value; "A: 1\nB: 2" sets A to 1, then B to 2. Text
				// after the last line that contains a colon is ignored.
				for(int pos = 0; pos < this.headers.length() && (colon = this.headers.indexOf(':', pos)) >= 0; pos = lineEnd, pos++)
				{
					if((lineEnd = this.headers.indexOf('\n', colon)) < 0) lineEnd = this.headers.length();
					String headerName = this.headers.substring(pos, colon).trim();
					String headerValue = this.headers.substring(colon + 1, lineEnd).trim();
					this.connection.setRequestProperty(headerName, headerValue);
				}
			}
			int responseCode;
			try
			{
				responseCode = this.connection.getResponseCode();
			}
			catch(Exception exception)
			{
				// A failed status lookup is treated as 200, so the body is still read.
				responseCode = 200;
			}
			result = responseCode != 200 ? responseCode : -12;
			this.input = ((InputConnection) this.connection).openInputStream();
			this.contentLength = -1;
			boolean chunked = false;
			try
			{
				contentEncoding = ((ContentConnection) this.connection).getEncoding();
				// Any non-blank encoding skips every length lookup and sends the body through the
				// read-to-end path.
				if(contentEncoding != null) chunked = contentEncoding.trim().length() != 0;
			}
			catch(Throwable throwable) {}
			if(!chunked)
			{
				try
				{
					this.contentLength = this.connection.getHeaderFieldInt("Content-Length", -1);
				}
				catch(Throwable throwable) {}
				if(this.contentLength < 0)
				{
					String contentLengthValue = this.connection.getHeaderField("Content-Length");
					try
					{
						if(contentLengthValue == null)
						{
							String targetName = "Content-Length".toLowerCase();
							for(int index = 0; index < 50; index++)
								try
								{
									String headerKey;
									// Setting index to 50 ends the scan once a matching key has a
									// value.
									if((headerKey = this.connection.getHeaderFieldKey(index)) != null && targetName.equals(headerKey.toLowerCase())
										&& (contentLengthValue = this.connection.getHeaderField(index)) != null)
										index = 50;
								}
								catch(Throwable throwable) {}
						}
						if(contentLengthValue != null) this.contentLength = Integer.parseInt(contentLengthValue.trim());
					}
					catch(Throwable throwable) {}
				}
				if(this.contentLength < 0)
				{
					try
					{
						this.contentLength = (int) ((ContentConnection) this.connection).getLength();
					}
					catch(Throwable throwable) {}
				}
			}
			if(this.owner.downloadThread != this) throw new Exception();
			if(this.contentLength > 0)
			{
				{
					BaseCanvas.pauseFrame(25);
					final byte[] chunk = new byte[1024];
					final ByteArrayOutputStream responseStream = new ByteArrayOutputStream(Math.min(this.contentLength, 1024));
					// Read up to the declared number of bytes, growing the body as data arrives.
					while(this.owner.downloadThread == this && this.bytesRead < this.contentLength)
					{
						// availableBytes caps each read at the bytes still expected, so the loop
						// never asks for more than contentLength.
						int bytesReadNow = this.input.read(chunk, 0, Math.min(chunk.length, availableBytes()));
						if(bytesReadNow == -1) break;
						responseStream.write(chunk, 0, bytesReadNow);
						this.bytesRead += bytesReadNow;
						BaseCanvas.pauseFrame(25);
					}
					responseBody = responseStream.toByteArray();
				}
				
			}
			else
			{
				this.bytesRead = 0;
				// Read until end of stream when the length is unknown.
				{
					 final BufferedInput bufferedInput = new BufferedInput(this.input);
					 final ByteArrayOutputStream responseStream = new ByteArrayOutputStream(1024);
					while(this.owner.downloadThread == this)
					{
						bufferedInput.fillBuffer();
						int bytesReadNow;
						if(bufferedInput.eof) bytesReadNow = -1;
						else
						{
							// Drain the wrapper's buffer straight into the output.
							if((bytesReadNow = bufferedInput.bufferedCount) > 0)
							{
								responseStream.write(bufferedInput.buffer, bufferedInput.bufferPos, bytesReadNow);
								bufferedInput.bufferedCount = 0;
								bufferedInput.bufferPos = 0;
							}
						}
						if(bytesReadNow == -1) break;
					this.bytesRead += bytesReadNow;
						BaseCanvas.pauseFrame(25);
					}
					// The running count is replaced with the actual size of the collected body.
					this.bytesRead = responseStream.size();
					responseBody = responseStream.toByteArray();
				}
			}
			result = responseCode;
		}
		catch(Throwable throwable)
		{
			// -1 in bytesRead records that the download failed.
			this.bytesRead = -1;
		}
		try
		{
			if(this.owner.downloadThread == this)
				BaseCanvas.deliverResponse(this.owner, result, responseBody);
		}
		catch(Throwable throwable) {}
		this.closeConnection();
	}

	// Size of the next read: what the stream reports available (1024 if unknown), capped at the remaining length.
	private int availableBytes()
	{
		int chunkSize;
		try
		{
			chunkSize = this.input.available();
		}
		catch(Exception exception)
		{
			chunkSize = 0;
		}
		// A stream that reports 0 or fails still gets 1024; with 300 bytes left, the result is
		// min(1024, 300) = 300.
		if(chunkSize <= 0) chunkSize = 1024;
		return Math.min(chunkSize, this.contentLength - this.bytesRead);
	}

	private synchronized void closeConnection()
	{
		try
		{
			if(this.input != null)
			{
				this.input.close();
				this.input = null;
			}
		}
		catch(Throwable throwable) {}
		try
		{
			if(this.connection == null) return;
			((Connection) this.connection).close();
			this.connection = null;
		}
		catch(Throwable throwable) {}
	}
}
