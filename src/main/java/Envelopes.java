public class Envelopes
{
  private static final String svn_id = "Exemplo Sistemas. $Id: Envelopes.java 4299 2013-01-20 01:13:26Z admin $";

  /**
   * Field widths in characters for the GIA envelope. The fields are plain Strings, and nothing in
   * this class pads or truncates them to these widths.
   */
  public static final int TAM_FIXO_GIA = 4;
  public static final int TAM_SEQUENCIA_GIA = 4;
  public static final int TAM_NOME_ARQUIVO_GIA = 8;
  public static final int TAM_QTDE_BYTES_GIA = 7;
  public static final int TAM_TAM_REGISTRO_GIA = 5;

  /*
   * Envelope GIA:
   */

  public class EnvelopeGIA
  {
    String Fixo;
    String DataEntrega; // Impresso esta data no comprovante
    String HoraEntrega; // este horario no comprovante
    String NumeroProtocoloTransmissao; // e neste protocolo
    String Sequencia;
    String TipoDocumento; // TIPO-DOCUMENTO 1(IE), 2(CPF), 3(CNPJ)
    String Email;
    String Chave; // Controle (chave de consulta a email)
    String NomeArquivo; // NOME_ARQUIVO 8 caracteres
    String QuantidadeBytes; // Tamanho fisico do arquivo (campo dispensavel)
    /**
     * Counts its own width as well, so with TAM_TAM_REGISTRO_GIA = 5 a 1000-byte file gives 1005.
     */
    String TamanhoRegistro; // Tamanho fisico mais tamanho deste campo
  }

  /*
   * Envelope PRN:
   */

  public static final int TAM_RECIBO_SINTEGRA_FISEPE = 4;
  /**
   * The receipt and protocol fields carried in the server reply use these widths (4 and 6).
   */
  public static final int TAM_PROTOCOLO_SINTEGRA_FISEPE = 6;

  public static final int TAM_NOME_ARQUIVO_ZIP_PRN = 12;
  public static final int TAM_TAM_ARQUIVO_ZIP_PRN = 8;
  public static final int TAM_DATAHORA_ARQUIVO_ZIP_PRN = 19;
  public static final int TAM_CAMINHO_ARQUIVO_PRN = 60;
  public static final int TAM_NOME_ARQUIVO_TXT_PRN = 12;
  public static final int TAM_TAM_ARQUIVO_TXT_PRN = 9;
  public static final int TAM_DATAHORA_ARQUIVO_TXT_PRN = 19;
  public static final int TAM_IND_ERRO_DLL_SERVER_PRN = 2;
  public static final int TAM_DESCRICAO_ERRO_PRN = 50;
  public static final int TAM_DETALHE_ERRO_PRN = 100;
  /**
   * The reserved areas keep the PRN layout aligned. Changing one width moves every field after it.
   */
  public static final int TAM_RESERVADO0_PRN = 3;
  public static final int TAM_RESERVADO1_PRN = 3;
  public static final int TAM_RESERVADO2_PRN = 23;
  public static final int TAM_RESERVADO3_PRN = 16;
  public static final int TAM_RESERVADO4_PRN = 22;

  /**
   * Fields are package-private with no accessors, so only code in this package can fill or read
   * them.
   */
  public static class EnvelopePRN
  {
    String CodigoRemetente;
    String NumeroProtocoloTransmissao;
    String TipoRemetente;
    String IndicadorTesteProducaoRemetente;
    String IndentificacaoSistema;
    String TipoDocumento;
    String IndicadorTesteProducao;
    String Chave;
    String DataRecebimento; // Impresso esta data no comprovante
    String HoraRecebimento; // este horario no comprovante

    // O Recibo do Fisepe, enviado na resposta do Servidor está neste conjunto
    // de campos:
    String ReciboSintegra;
    String ProtocoloSintegra;

    String VersaoDocumento; // MAJOR_VERSION
    String ReleaseDocumento; // MINOR_VERSION
    String ComplementoRelease;
    String UnidadeFederacao;
    String InscricaoEstadual; // Usado tambem para CPF
    String CNPJ; // Somente a raiz do CNPJ
    String NomeArquivoZIP;
    String TamanhoArquivoZIP;
    String DataHoraGravacaoArquivoZip; // Alem de outros, este tambem possui o
                                       // formato DDMMAAAAhhmmss
    String CaminhoArquivo;
    String NomeArquivoTXT;
    String TamanhoArquivoTXT;
    String DataHoraArquivoTXT; // Alem de outros, este tambem possui o formato
                               // DDMMAAAAhhmmss
    String TamanhoArquivoTXT_Extensao;
    String Reservado;
    String AssinaturaSenha;
    String ClasseDocumento;
    String Email;
    String NomeUsuario;
    String NomeComputador;
    String NomeSistemaOperacional;

    String VersaoTED;
    String NumeroDeSerieDiscoTED;
    String TelefoneProvedor;
    String NomeUsuarioProvedor;
    String NomeMaquinaInternet;

    String VersaoParametros;
    String IP_MaquinaInternet;
  }

  /*
   * Envelope GENERICO:
   */

  public static final int TAM_CAMINHO_ARQUIVO_GENERICO = 60;
  public static final int TAM_NOME_ARQUIVO_TXT_GENERICO = 60;
  /**
   * Kept apart from TAM_AREA_RESERVADA (113), which is the width of AreaReservada. The two values
   * are not interchangeable.
   */
  public static final int TAM_AREA_RESERVADA_ENVELOPE_GENERICO = 128;
  public static final int TAM_AREA_RESERVADA = 113;

  public static class EnvelopeGENERICO
  {
    String VersaoLayout;
    String CodigoRemetente;
    String NumeroProtocoloTransmissao;
    String TipoRemetente;
    String IndentificacaoSistema;
    String IndicadorTesteProducao; // TP tem 4 opcoes: 9(producao), 1, 2 e 3
    String Chave;
    String DataRecebimento; // Impresso esta data no comprovante
    String HoraRecebimento; // este horario no comprovante

    String ClasseDocumento;
    String CaminhoArquivo;
    String NomeArquivo;
    String AssinaturaSenha;
    String Email;
    String NomeUsuario;
    String NomeComputador;
    String NomeSistemaOperacional;
    String VersaoTED;
    String NumeroDeSerieDiscoTED;
    String TelefoneProvedor;
    String NomeUsuarioProvedor;
    String NomeMaquinaInternet;
    String VersaoParametros;
    String IP_MaquinaInternet;
    String EnvelopeInvalido;

    String ExtensaoCodigoRemetente;

    String AreaReservada; // 113 bytes livres para outros dados
  }

}
