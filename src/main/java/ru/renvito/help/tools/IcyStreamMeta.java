package ru.renvito.help.tools;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the current title from a stream's ICY metadata: asks for it with Icy-MetaData, skips
 * icy-metaint bytes of audio and decodes the metadata block that follows them.
 */
public class IcyStreamMeta
{
  /**
   * Reluctant group: the title ends at the first "';", so a later field in the same block is never
   * included.
   */
  private static final Pattern STREAM_TITLE = Pattern.compile( "StreamTitle='(.*?)';" );

  private final URL streamUrl;
  private final String encoding;

  public IcyStreamMeta( URL streamUrl, String encoding )
  {
    this.streamUrl = streamUrl;
    this.encoding = encoding;
  }

  /**
   * Returns the StreamTitle of the first metadata block, or null when the block has none.
   */
  public String getStreamTitle() throws IOException
  {
    HttpURLConnection conn = (HttpURLConnection)streamUrl.openConnection();
    // Servers interleave metadata blocks and send icy-metaint only when the request carries this
    // header.
    conn.setRequestProperty( "Icy-MetaData", "1" );
    conn.setConnectTimeout( 10000 );
    conn.setReadTimeout( 10000 );
    conn.setUseCaches( false );
    try
    {
      String metaInt = conn.getHeaderField( "icy-metaint" );
      // Without icy-metaint there is no way to find a metadata block in the audio.
      if( metaInt == null )
        throw new IOException( "no icy-metaint in the response" );
      DataInputStream dis = new DataInputStream( conn.getInputStream() );
      // Skips exactly icy-metaint bytes of audio, so the next byte read is the metadata length. A
      // header that is not a number throws NumberFormatException.
      dis.readFully( new byte[Integer.parseInt( metaInt.trim() )] );
      // The length byte counts 16-byte units: 3 means 48 bytes. A 0 gives an empty block, which
      // leads to a null title.
      byte[] meta = new byte[dis.readUnsignedByte() * 16];
      dis.readFully( meta );
      Matcher m = STREAM_TITLE.matcher( new String( meta, encoding ) );
      return m.find() ? m.group( 1 ) : null;
    }
    finally
    {
      // Runs on every path, including the throws above.
      conn.disconnect();
    }
  }
}
