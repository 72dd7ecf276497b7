/*
 * Decodes MAR detector images whose pixels are stored in the CCP4 packed form after a 4000-byte
 * header. readMetadata parses the header into a MarHeader and wraps it as MarMetadata. readData
 * finds the text line that gives the packed width and height, then unpacks variable-width
 * differences added to a predicted value. It then rescales large values into the unsigned 16-bit
 * range and writes the header's overflow pixels back in. Width, height and the overflow fields
 * come from the inherited header.
 */
package rentarel.ssi.imageio;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.imageio.IIOException;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.header.MarHeaderSpi;
import rentarel.ssi.jdtrektools.header.mar.MarHeader;

public class MarImageReader extends RentarelImageReader {

	/**
	 * setbits[n] masks the low n bits, equal to 2^n - 1, for n from 0 to 32.
	 */
	static int setbits[]={
				0,1,3,7,15,31,63,127,255,511,1023,2047,4095,8191,16383,32767,65535,131071,
				262143,524287,1048575,2097151,4194303,8388607,16777215,33554431,67108863,
				134217727,268435455,536870911,1073741823,
				2147483647,-1
			};

	/**
	 * Clears the bits that would move past bit 31 before shifting; for example, n=4 keeps the low
	 * 28 bits.
	 */
	private static int shift_left(int x, int n)
	{
		return (x&setbits[32-n])<<n;
	}
	/**
	 * Emulates an unsigned shift: the arithmetic shift copies the sign bit into the top n bits,
	 * and the mask clears them.
	 */
	private static int shift_right(int x, int n)
	{
		return (x>>n)&setbits[32-n];
	}

	private MarHeader marHeader = null;

	public MarImageReader(ImageReaderSpi originatingProvider) {
		super(originatingProvider);
	}

	/**
	 * Turns read or format errors into IIOException; the parsed header is also kept in marHeader.
	 */
	protected SsiMetadata readMetadata(ImageInputStream stream) throws IIOException {
		if (stream == null) {
			throw new IllegalArgumentException("stream is null");
		}

		marHeader = new MarHeader();
		try {
			marHeader.read(stream);
			MarMetadata metadata = new MarMetadata();
			metadata.setDtHeader(MarHeaderSpi.create(marHeader));

			return metadata;
		} catch (IOException ioe) {
			throw new IIOException("Could not read header", ioe);
		} catch (DtFormatException dtfe) {
			throw new IIOException("Could not read header", dtfe);
		}
	}

	protected short[] readData(ImageInputStream stream,
			short[] image) throws IOException {

		// a 4000 byte header followed by image

		int w = header.getWidth();
		int h = header.getHeight();
		// Reuses the caller's array only when it already holds exactly w*h samples.
		if (image == null || image.length != w * h) {
			image = new short[w * h];
		}

		// get x and y dimensions of packed image from header
		int j = 0;
		int k = 0;
		String packed_form = "CCP4 packed image, X: \\d{4}, Y: \\d{4}";
		Pattern patt = Pattern.compile(packed_form);
		String aFormat = patt.pattern();

		stream.seek(4000);
		String oneLine = null;
		// Scans the lines after the header until one matches. For example, "CCP4 packed image, X:
		// 2300, Y: 2300" yields the tokens X:, "2300," then Y:, "2300"; the trailing comma is cut
		// from the X value, giving j=2300 and k=2300. Running out of lines raises IIOException.
		while(0 == j || 0 == k)
		{	try {
				oneLine = stream.readLine();
				if(oneLine == null) {
					throw new IIOException("Packed image format line not found");
				}
				if(oneLine.matches(aFormat)) {

					StringTokenizer stk = new StringTokenizer(oneLine);
					while(!stk.nextToken().equals("X:")) {
						j = 0;
					}
					String intvalue = stk.nextToken(); //reads int value
					int len = intvalue.length();
					intvalue = intvalue.substring(0,len-1);
					j=Integer.parseInt(intvalue);
					while(!stk.nextToken().equals("Y:")) {
						k = 0;
					}
					k=Integer.parseInt(stk.nextToken());
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		int bitsInWindow = 0;
		int bitsInByte = 0;
		int j2 = j*k;
		// The packed grid must fit in the output array, because the pixel index runs from 0 to
		// j*k-1.
		if (j2 > image.length) {
			throw new IIOException("Packed image size " + j + " x " + k
					+ " exceeds image size " + w + " x " + h);
		}
		int window = 0;
		int currentByte = 0;
		int pixel = 0;
		int[] bitDecode = {0,4,5,6,7,8,16,32};
		// Reads up to two bytes per packed pixel; decoding throws if it needs a byte past this
		// buffer.
		byte[] jrow = new byte[j*k*2];
		stream.read(jrow);
		int byteIndex = 0;

		while(pixel < j2) {
			// each block starts with 6 bits: 3 bits give log2 of the pixel count,
			// 3 bits select the bit width of the stored differences
			if(bitsInWindow < 6) {
				// New bits are ORed in above the bits already held, so the oldest bits always sit
				// at the bottom of the window.
				if(bitsInByte > 0) {
					window |= shift_left(currentByte, bitsInWindow);
					bitsInWindow += bitsInByte;
					bitsInByte = 0;
					continue;
				}
				if(byteIndex >= jrow.length) {
					throw new IIOException("Unexpected end of packed image data");
				}
				currentByte = jrow[byteIndex++] & 0xff;
				bitsInByte = 8;
				continue;
			}
			// Example: low window bits 011010 give pixelCount = 1<<2 = 4 and numBits =
			// bitDecode[3] = 6, so the next 24 bits hold four 6-bit differences.
			int pixelCount = 1 << (window & setbits[3]);
			int shifted = shift_right(window, 3);
			int numBits = bitDecode[shifted & setbits[3]];
			window = shift_right(shifted, 3);
			bitsInWindow -= 6;
			while(pixelCount > 0 && pixel < j2) {
				if(bitsInWindow < numBits) {
					if(bitsInByte > 0) {
						window |= shift_left(currentByte, bitsInWindow);
						// If the whole byte fits in the 32-bit window it is taken at once;
						// otherwise only its low 32 - bitsInWindow bits are taken, and the rest
						// stays in currentByte.
						if(32 - bitsInWindow > bitsInByte) {
							bitsInWindow += bitsInByte;
							bitsInByte = 0;
							continue;
						}
						int usedBits = 32 - bitsInWindow;
						currentByte = shift_right(currentByte, usedBits);
						bitsInByte -= usedBits;
						bitsInWindow = 32;
						continue;
					}
					if(byteIndex >= jrow.length) {
						throw new IIOException("Unexpected end of packed image data");
					}
					currentByte = jrow[byteIndex++] & 0xff;
					bitsInByte = 8;
					continue;
				}
				pixelCount--;
				int interpolatevalue;
				// A width of 0 means every pixel in the block equals its prediction.
				if(numBits == 0) {
					interpolatevalue = 0;
				} else {
					interpolatevalue = window & setbits[numBits];
					bitsInWindow -= numBits;
					window = shift_right(window, numBits);
					// sign-extend the difference
					if((interpolatevalue & 1 << (numBits - 1)) != 0) {
						// Example with numBits=4: raw 1110 has bit 3 set, so the upper bits are
						// filled and the difference is -2.
						interpolatevalue |= ~setbits[numBits];
					}
				}

				// The prediction reads pixel-j-1, so it can only start past pixel j. Pixel j, the
				// first of the second row, falls to the left-neighbour case like the first row.
				if(pixel > j) { //interpolate to prev col, prev row, and northwest pixel.
					// Adding 2 before dividing rounds the mean; for example, neighbours 10, 11, 12
					// and 13 give 48/4 = 12.
					image[pixel] = (short) (interpolatevalue + (image[pixel-1] + image[pixel-j + 1] + image[pixel-j] + image[pixel-j - 1] + 2) / 4);
					pixel++;
				} else if (pixel != 0) {  //first row
					image[pixel] = (short) (image[pixel-1] + interpolatevalue);
					pixel++;
				} else { // very beginning
					image[pixel++] = (short) interpolatevalue;
				}
			}
		}

		for (int l=0; l<image.length; l++)
		{
			// Unsigned samples above 32767 are divided by 8 and offset by 32768; for example,
			// 40000 becomes 5000 + 32768 = 37768.
			if(32767 < (image[l] & 0xffff))
			{
				image[l] = (short) (((image[l] & 0xffff)/8)+32768);
			}
		}

		int numoverflows=0;
		int spot=0;
		int val;
		int[] offset = null;
		int[] OFLOW = null;
		int saturated = 262136;

		// Overflow values are clamped to this value and scaled the same way: 262136/8 + 32768 =
		// 65535, the top unsigned 16-bit value.
		this.header.putInt("SATURATED_VALUE",saturated);

		try {
			numoverflows = this.header.getInt("NUMOVERFLOWS");
			offset = (int[]) this.header.getObject("OVERFLOW_OFFSET");
			OFLOW = (int[]) this.header.getObject("OVERFLOW_VALUES");
		} catch (DtFormatException dtfe) {
			// A failed lookup is fatal only once NUMOVERFLOWS has been read as positive; otherwise
			// the image is returned without overflow corrections.
			if (numoverflows > 0) {
				throw new IIOException("Could not read overflow entries", dtfe);
			}
			dtfe.printStackTrace();
		}
		for(spot=0;spot<numoverflows;spot++) {
			// Skips any entry whose offset lies outside the packed pixels or whose value lies
			// outside 0 to 999999.
			if( 0<=offset[spot]
				&& j2 > offset[spot]
			    && 999999.0 >= OFLOW[spot]
			    && 0.0 <= OFLOW[spot]
			   	)
			    {
				val = OFLOW[spot];
				if(val > saturated)
					{
					val = saturated;
					}
				image[offset[spot]] = (short) ((val)/8 + 32768);
			    }
			}

		return image;
	}
}
