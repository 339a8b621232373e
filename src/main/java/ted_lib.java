/*
 * JNA maps each method to the native function of the same name. Output texts go into byte arrays
 * the caller allocates, each passed with its size, and Enviar takes a 0 from InformacoesAdicionais
 * as success.
 */
import com.sun.jna.Library;

/**
 * Binding of the native library Global.DLL_ted_lib, loaded by Principal.
 */
public interface ted_lib extends Library
{
  void EventoLog(int Nivel, String Linha);

  int InformacoesAdicionais(byte[] NomeUsuario, int TamNomeUsuario,
      byte[] NomeComputador, int TamNomeComputador,
      byte[] NomeSistemaOperacional, int TamNomeSistemaOperacional,
      byte[] NumeroDeSerieDisco, int TamNumeroDeSerieDisco,
      byte[] MsgErro, int TamMsgErro);

  int m_spd_clnt(String Maquina, String UF, byte[] Senha, String id_ted, String versao_ted,
      String NomeDiretorio, String NomeArquivo, byte[] recibo, int tamanho);

  void ObterMsgErroServidor(byte[] MsgErro, int tamanho);

  int ReceberNovosParametros(String ArquivoRecibo, String ArquivoParametros, byte[] MsgErro, int tamanho);
}
