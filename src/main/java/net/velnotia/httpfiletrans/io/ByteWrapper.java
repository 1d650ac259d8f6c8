/*
 * Reads a stream line by line into a reusable buffer, keeping each line's length without CR LF and
 * the bytes consumed, and exposes the line as bytes or a string.
 */
package net.velnotia.httpfiletrans.io;

import java.io.IOException;
import java.io.InputStream;

import net.velnotia.httpfiletrans.constant.Constant;

public class ByteWrapper {
	private byte[]bytes = new byte[Constant.B2048];
	private int length = 0;
	private int readDataLength = 0;

	public ByteWrapper() {
	}

	public ByteWrapper(byte[] bytes, int length) {
		this.bytes = bytes;
		this.length = length;
	}

	public String getStrLine() {
		if (this.bytes == null)
			return null;
		// Decodes only the first length bytes with the platform default charset.
		return new String(this.bytes, 0, this.length);
	}

	public int getReadDataLength() {
		return this.readDataLength;
	}

	public byte[] getBytes() {
		return this.bytes;
	}

	public int length() {
		return this.length;
	}

	// 读取一行，length不含行尾的\r\n，readDataLength为实际读取的字节数
	public void readLine(InputStream in) throws IOException {
		int index = 0;
		int iReturn = 0;
		byte[] lineBytes = this.bytes;
		while (index < Constant.B2048) {
			// Reads one byte at a time so no bytes past the line end leave the stream.
			int len = in.read(lineBytes, index, 1);
			if(len != 1){
				break;
			}
			if (lineBytes[index++] != 13) {
				continue;
			}
			iReturn++;
			len = in.read(lineBytes, index, 1);
			if(len != 1){
				break;
			}
			if (lineBytes[index++] == 10) {
				iReturn++;
				break;
			}
		}
		this.readDataLength = index;
		// For a, b, CR, LF, index is 4 and iReturn 2, giving length 2.
		this.length = (index - iReturn);
	}
}
