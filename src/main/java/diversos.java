/*
 * Static helpers for the transmission code. They validate an email address and a folder (the
 * folder check can ask to create it through dialogs). They compare a dotted version against the
 * version in Global and turn NUL-terminated byte buffers filled by the native library into
 * Strings. They also play short sound cues, which ValidaPasta uses before its dialogs.
 */
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.swing.JOptionPane;

public class diversos
{
  private static final String svn_id = "Exemplo Sistemas. $Id: diversos.java 4308 2013-01-21 21:16:29Z admin $";

  public int Argc;

  /**
   * A null or empty address returns false without running the regex. Otherwise the whole string
   * must match: word characters, dots or hyphens, then "@", then one or more labels each ending in
   * a dot, then at least two letters in any case. For example "a.b@x-y.com" passes, and
   * "a@localhost" fails because it has no dotted label.
   */
  public static boolean ValidaEmail(String Email)
  {
    boolean isEmailIdValid = false;
    if (Email != null && Email.length() > 0)
    {
      String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
      Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(Email);
      if (matcher.matches())
      {
        isEmailIdValid = true;
      }
    }
    return isEmailIdValid;
  }

  public static boolean ValidaPasta(String Pasta, String tipoPasta)
  {
    File f = new File(Pasta);
    // A path that already exists returns true at once. For a missing path, answering No returns
    // false. Any other dialog result, including closing it, goes on to the create attempt.
    if (!f.exists())
    {
      playSound("Erro");
      if (JOptionPane.showConfirmDialog(null,
          "A " + tipoPasta + " não existe! Deseja criá-la?",
          "Validando Pasta",
          JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
        return false;
      else
      {
        try
        {
          // mkdir creates only the last path level, so a missing parent makes it fail and leads to
          // the error dialog and false.
          if (!f.mkdir())
            throw new Exception();
        }
        catch (Exception e1)
        {
          playSound("Erro");
          JOptionPane.showMessageDialog(null,
              "Não foi possível criar a " + tipoPasta + "!",
              "Criando Pasta",
              JOptionPane.ERROR_MESSAGE);

          return false;
        }
      }
    }
    return true;
  }

  /**
   * Returns -1 when the given version is newer than Global's 5.3.10, 1 when it is older, and 0
   * when they are equal. Fields are compared as numbers from major to revision. For example
   * "5.4.0" gives -1 at the minor field, and "5.3.9" gives 1 at the revision. Fewer than three
   * fields throws ArrayIndexOutOfBoundsException, a non-numeric field throws
   * NumberFormatException, and extra fields are ignored.
   */
  public static int TestarVersaoTED(String versao)
  {
    String[] campo = versao.split("\\.");
    int maior = Integer.parseInt(campo[0]);
    int menor = Integer.parseInt(campo[1]);
    int revisao = Integer.parseInt(campo[2]);

    if (Global.Maior_TED < maior)
      return -1;
    if (Global.Maior_TED > maior)
      return 1;

    if (Global.Menor_TED < menor)
      return -1;
    if (Global.Menor_TED > menor)
      return 1;

    if (Global.Revisao_TED < revisao)
      return -1;
    if (Global.Revisao_TED > revisao)
      return 1;

    return 0;
  }

  public static String ByteToString(byte[] Bytes)
  {
    String msg;

    try
    {
      // ISO-8859-1 maps each byte to one char. Cutting at the first NUL keeps only the C-style
      // string that the native library wrote into a larger zero-padded buffer.
      msg = new String(Bytes, "ISO8859_1");
      if (msg.indexOf(0) != -1)
        msg = msg.substring(0, msg.indexOf(0));
    }
    catch (UnsupportedEncodingException e)
    {
      msg = "";
    }

    return msg;
  }

  public static String NBytesToString(byte[] Bytes, int Tam)
  {
    String msg;

    try
    {
      // Decodes only the first Tam bytes, so a Tam larger than the array throws
      // IndexOutOfBoundsException.
      msg = new String(Bytes, 0, Tam, "ISO8859_1");
      if (msg.indexOf(0) != -1)
        msg = msg.substring(0, msg.indexOf(0));
    }
    catch (UnsupportedEncodingException e)
    {
      msg = "";
    }

    return msg;
  }

  /**
   * Waits only while the clip reports running, which is often not yet the case right after start,
   * so the sound may go on playing after the return. An unknown Tipo or any load or playback
   * failure is silently ignored.
   */
  public static void playSound(String Tipo)
  {
    String arq = null;

    switch (Tipo)
    {
      case "Aviso":
        arq = "Exclamation_sounds-742-successful.wav";
        break;
      case "Erro":
        arq = "Error_BeepPure.wav";
        break;
      case "OK":
        arq = "OK_65_hey.wav";
        break;
    }

    try
    {
      // The null mixer argument asks for a clip from the default system mixer.
      Clip clip = AudioSystem.getClip(null);
      // The clip is closed once the sound ends, which releases its line.
      clip.addLineListener(e -> { if (e.getType() == LineEvent.Type.STOP) clip.close(); });

      // With an unknown Tipo, arq is null and the lookup becomes "sons/null". The resulting
      // failure lands in the empty catch.
      URL url = diversos.class.getResource("sons/" + arq);
      AudioInputStream inputStream = AudioSystem.getAudioInputStream(url);
      clip.open(inputStream);
      inputStream.close();
      clip.start();
      while (clip.isRunning())
      {
        Thread.yield();
      }
    }
    catch (Exception e)
    {
    }
  }
}
