/*
 * STAND-IN for the state's document reception server, which cannot be had here. Started with
 *   java stubs/ServidorRecepcao.java [folder]
 * it listens on port 8017 of this machine (loopback only) and keeps its files in the folder
 * (stubs/servidor by default):
 *   versoes.txt     <latest client version>;<switch version>;<oldest client version still accepted>
 *   parametros.dat  the parameters file it hands out in an identification
 *   remetentes.txt  the senders allowed, a line each: <code>;<password>
 *   recebidos/      the files received (written at run time)
 * Wire format, shared with stubs/ted_lib5.c:
 *   request: "UF;password;id;version;file name;size\n" followed by the file's bytes
 *   reply:   "code;size\n" followed by the receipt (code 0) or a text (code 99)
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ServidorRecepcao
{
  static Path Pasta;

  public static void main(String[] args) throws IOException
  {
    Pasta = Paths.get(args.length > 0 ? args[0] : "stubs/servidor");
    Files.createDirectories(Pasta.resolve("recebidos"));
    try (ServerSocket servidor = new ServerSocket(8017, 50, InetAddress.getLoopbackAddress()))
    {
      System.out.println("Servidor de recepção em " + servidor.getLocalSocketAddress() + ", pasta " + Pasta.toAbsolutePath());
      while (true)
      {
        try (Socket conexao = servidor.accept())
        {
          Atender(conexao);
        }
        catch (IOException | RuntimeException e)
        {
          System.out.println("Conexão falhou: " + e);
        }
      }
    }
  }

  static void Atender(Socket conexao) throws IOException
  {
    InputStream entrada = new BufferedInputStream(conexao.getInputStream());
    String[] cabecalho = LerLinha(entrada).split(";", -1);
    String NomeArquivo = cabecalho[4];
    byte[] dados = entrada.readNBytes(Integer.parseInt(cabecalho[5]));
    ByteArrayOutputStream corpo = new ByteArrayOutputStream();
    int codigo = 0;

    if (NomeArquivo.equalsIgnoreCase("IDENTIF.TXT"))
    {
      byte[] parametros = Files.readAllBytes(Pasta.resolve("parametros.dat"));
      String versao = new String(parametros, StandardCharsets.ISO_8859_1).lines().filter(l -> l.startsWith("Versao;")).findFirst().orElse("Versao;0.0.0");
      String linha = "Versao;" + Files.readString(Pasta.resolve("versoes.txt")).trim() + versao.substring(6) + "\n";
      corpo.writeBytes(linha.getBytes(StandardCharsets.ISO_8859_1));
      corpo.writeBytes(parametros);
    }
    else
    {
      int fim = 0;
      while (fim < dados.length && dados[fim] != '\n')
        fim++;
      Map<String, String> envelope = new HashMap<String, String>();
      for (String campo : new String(dados, 0, fim, StandardCharsets.ISO_8859_1).split(";"))
        if (campo.contains("="))
          envelope.put(campo.substring(0, campo.indexOf('=')), campo.substring(campo.indexOf('=') + 1));
      String remetente = envelope.get("CodigoRemetente") + ";" + envelope.get("AssinaturaSenha");
      long TamDocumento = Math.max(0, dados.length - fim - 1);

      if (!Files.readAllLines(Pasta.resolve("remetentes.txt")).contains(remetente))
        codigo = 19;
      else if (TamDocumento == 0)
      {
        codigo = 99;
        corpo.writeBytes(("O documento " + envelope.get("NomeArquivo") + " está vazio.\rNada foi recebido.").getBytes(StandardCharsets.ISO_8859_1));
      }
      else
      {
        Path recebidos = Pasta.resolve("recebidos");
        long protocolo;
        try (var lista = Files.list(recebidos))
        {
          protocolo = lista.count() + 1;
        }
        Files.write(recebidos.resolve(String.format("%06d_%s", protocolo, NomeArquivo)), dados);
        corpo.writeBytes(String.format("RECIBO DE ENTREGA%nProtocolo: %06d%nRecebido em: %s%nRemetente: %s%nDocumento: %s%nArquivo: %s%nTamanho: %d bytes%n",
            protocolo, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()), envelope.get("CodigoRemetente"),
            envelope.get("ClasseDocumento"), envelope.get("NomeArquivo"), TamDocumento).getBytes(StandardCharsets.ISO_8859_1));
      }
    }
    System.out.println(NomeArquivo + " de " + cabecalho[0] + ": " + codigo);
    OutputStream saida = conexao.getOutputStream();
    saida.write((codigo + ";" + corpo.size() + "\n").getBytes(StandardCharsets.ISO_8859_1));
    corpo.writeTo(saida);
    saida.flush();
  }

  static String LerLinha(InputStream entrada) throws IOException
  {
    ByteArrayOutputStream linha = new ByteArrayOutputStream();
    int c;
    while ((c = entrada.read()) != -1 && c != '\n')
      linha.write(c);
    return linha.toString(StandardCharsets.ISO_8859_1);
  }
}
