/*
 * STAND-IN for the native library Global.DLL_ted_lib (libted_lib5.dll), which cannot be had here.
 * Only the five functions that the program calls through the ted_lib interface, each doing its
 * work on this machine. m_spd_clnt speaks to the reception server's stand-in
 * (stubs/ServidorRecepcao.java) on TCP port 8017:
 *   request: "UF;password;id;version;file name;size\n" followed by the file's bytes
 *   reply:   "code;size\n" followed by the receipt (code 0) or the server's text (code 99)
 * Messages handed back to Java are ISO-8859-1, as diversos.ByteToString reads them.
 */
#include <errno.h>
#include <netdb.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/statvfs.h>
#include <sys/time.h>
#include <sys/utsname.h>
#include <unistd.h>

#define PORTA "8017"

static char MsgServidor[1000];

/* Appends to ted_lib.log in the folder the program runs from. */
void EventoLog(int Nivel, const char *Linha)
{
  FILE *log = fopen("ted_lib.log", "a");
  if (log == NULL)
    return;
  fprintf(log, "%d %s\n", Nivel, Linha);
  fclose(log);
}

int InformacoesAdicionais(char *NomeUsuario, int TamNomeUsuario, char *NomeComputador, int TamNomeComputador,
                          char *NomeSistemaOperacional, int TamNomeSistemaOperacional,
                          char *NumeroDeSerieDisco, int TamNumeroDeSerieDisco, char *MsgErro, int TamMsgErro)
{
  struct passwd *usuario = getpwuid(geteuid());
  struct utsname sistema;
  struct statvfs disco;

  if (usuario == NULL || uname(&sistema) != 0 || statvfs("/", &disco) != 0)
  {
    snprintf(MsgErro, TamMsgErro, "N\xe3o conseguiu obter as informa\xe7\xf5" "es desta m\xe1quina: %s", strerror(errno));
    return 1;
  }
  snprintf(NomeUsuario, TamNomeUsuario, "%s", usuario->pw_name);
  snprintf(NomeComputador, TamNomeComputador, "%s", sistema.nodename);
  snprintf(NomeSistemaOperacional, TamNomeSistemaOperacional, "%s %s", sistema.sysname, sistema.release);
  snprintf(NumeroDeSerieDisco, TamNumeroDeSerieDisco, "%08lX", (unsigned long) disco.f_fsid);
  return 0;
}

static int EnviarTudo(int s, const char *dados, size_t tamanho)
{
  while (tamanho > 0)
  {
    ssize_t enviados = send(s, dados, tamanho, MSG_NOSIGNAL);
    if (enviados <= 0)
      return -1;
    dados += enviados;
    tamanho -= enviados;
  }
  return 0;
}

/* 0, or -1 with errno (0 when the server closed the connection). */
static int ReceberTudo(int s, char *dados, size_t tamanho)
{
  while (tamanho > 0)
  {
    ssize_t recebidos = recv(s, dados, tamanho, 0);
    if (recebidos <= 0)
    {
      if (recebidos == 0)
        errno = 0;
      return -1;
    }
    dados += recebidos;
    tamanho -= recebidos;
  }
  return 0;
}

/* A failure while talking to the server: 15 for a time-out, 17 for a dropped connection. */
static int ErroConexao(int s)
{
  int erro = errno;
  close(s);
  return (erro == EAGAIN || erro == EWOULDBLOCK || erro == ETIMEDOUT) ? 15 : 17;
}

static int Conectar(const char *Maquina)
{
  struct addrinfo dicas, *lista, *endereco;
  struct timeval limite = { 60, 0 };
  int s = -1, recusada = 0, esgotou = 0;

  memset(&dicas, 0, sizeof dicas);
  dicas.ai_socktype = SOCK_STREAM;
  if (getaddrinfo(Maquina, PORTA, &dicas, &lista) != 0)
    return -21;
  for (endereco = lista; endereco != NULL && s < 0; endereco = endereco->ai_next)
  {
    s = socket(endereco->ai_family, endereco->ai_socktype, endereco->ai_protocol);
    if (s < 0)
      continue;
    setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &limite, sizeof limite);
    setsockopt(s, SOL_SOCKET, SO_SNDTIMEO, &limite, sizeof limite);
    if (connect(s, endereco->ai_addr, endereco->ai_addrlen) != 0)
    {
      recusada |= errno == ECONNREFUSED;
      esgotou |= errno == ETIMEDOUT || errno == EINPROGRESS;
      close(s);
      s = -1;
    }
  }
  freeaddrinfo(lista);
  if (s < 0)
    return recusada ? -16 : esgotou ? -15 : -22;
  return s;
}

int m_spd_clnt(const char *Maquina, const char *UF, const char *Senha, const char *id_ted, const char *versao_ted,
               const char *NomeDiretorio, const char *NomeArquivo, char *recibo, int tamanho)
{
  char caminho[4096], linha[4096], bloco[65536];
  long TamArquivo;
  size_t lidos;
  int s, codigo, i;
  FILE *arquivo;

  snprintf(caminho, sizeof caminho, "%s/%s", NomeDiretorio, NomeArquivo);
  arquivo = fopen(caminho, "rb");
  if (arquivo == NULL)
    return 23;
  if (fseek(arquivo, 0, SEEK_END) != 0 || (TamArquivo = ftell(arquivo)) < 0 || fseek(arquivo, 0, SEEK_SET) != 0)
  {
    fclose(arquivo);
    return 24;
  }

  s = Conectar(Maquina);
  if (s < 0)
  {
    fclose(arquivo);
    return -s;
  }

  snprintf(linha, sizeof linha, "%s;%.20s;%s;%s;%s;%ld\n", UF, Senha, id_ted ? id_ted : "", versao_ted, NomeArquivo, TamArquivo);
  if (EnviarTudo(s, linha, strlen(linha)) != 0)
  {
    fclose(arquivo);
    return ErroConexao(s);
  }
  while ((lidos = fread(bloco, 1, sizeof bloco, arquivo)) > 0)
    if (EnviarTudo(s, bloco, lidos) != 0)
    {
      fclose(arquivo);
      return ErroConexao(s);
    }
  if (ferror(arquivo))
  {
    fclose(arquivo);
    close(s);
    return 24;
  }
  fclose(arquivo);

  /* Reply line "code;size", then the body */
  for (i = 0; i < (int) sizeof linha - 1; i++)
  {
    if (ReceberTudo(s, linha + i, 1) != 0)
      return ErroConexao(s);
    if (linha[i] == '\n')
      break;
  }
  linha[i] = '\0';
  long TamResposta = 0;
  if (sscanf(linha, "%d;%ld", &codigo, &TamResposta) != 2 || TamResposta < 0)
  {
    close(s);
    return 51;
  }
  char *resposta = malloc(TamResposta + 1);
  if (resposta == NULL)
  {
    close(s);
    return 101;
  }
  if (ReceberTudo(s, resposta, TamResposta) != 0)
  {
    free(resposta);
    return ErroConexao(s);
  }
  close(s);
  resposta[TamResposta] = '\0';

  if (codigo == 99)
    snprintf(MsgServidor, sizeof MsgServidor, "%s", resposta);
  if (codigo != 0)
  {
    free(resposta);
    return codigo;
  }

  /* The receipt goes beside the file sent, as its name plus .REC */
  snprintf(recibo, tamanho, "%s.REC", NomeArquivo);
  snprintf(caminho, sizeof caminho, "%s/%s", NomeDiretorio, recibo);
  arquivo = fopen(caminho, "wb");
  if (arquivo == NULL)
  {
    free(resposta);
    return 27;
  }
  int gravou = fwrite(resposta, 1, TamResposta, arquivo) == (size_t) TamResposta;
  free(resposta);
  if (fclose(arquivo) != 0 || !gravou)
    return 29;
  return 0;
}

void ObterMsgErroServidor(char *MsgErro, int tamanho)
{
  snprintf(MsgErro, tamanho, "%s", MsgServidor);
}

/* The identification receipt carries the parameters file after its first line. */
int ReceberNovosParametros(const char *ArquivoRecibo, const char *ArquivoParametros, char *MsgErro, int tamanho)
{
  char bloco[65536];
  size_t lidos;
  int c;
  FILE *recibo = fopen(ArquivoRecibo, "rb");
  if (recibo == NULL)
  {
    snprintf(MsgErro, tamanho, "N\xe3o conseguiu abrir o recibo %s: %s", ArquivoRecibo, strerror(errno));
    return 1;
  }
  while ((c = fgetc(recibo)) != EOF && c != '\n')
    ;
  if (c == EOF)
  {
    fclose(recibo);
    snprintf(MsgErro, tamanho, "O recibo %s n\xe3o trouxe o arquivo de par\xe2metros.", ArquivoRecibo);
    return 1;
  }
  FILE *saida = fopen(ArquivoParametros, "wb");
  if (saida == NULL)
  {
    snprintf(MsgErro, tamanho, "N\xe3o conseguiu criar %s: %s", ArquivoParametros, strerror(errno));
    fclose(recibo);
    return 1;
  }
  int falhou = 0;
  while ((lidos = fread(bloco, 1, sizeof bloco, recibo)) > 0)
    falhou |= fwrite(bloco, 1, lidos, saida) != lidos;
  falhou |= ferror(recibo);
  fclose(recibo);
  falhou |= fclose(saida) != 0;
  if (falhou)
  {
    snprintf(MsgErro, tamanho, "N\xe3o conseguiu gravar %s.", ArquivoParametros);
    return 1;
  }
  return 0;
}
