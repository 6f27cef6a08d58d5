-- Stand-in for the company's server: the schema and seed data of its one company (an ERP database in
-- SQL Server), loaded into H2 (MODE=MSSQLServer) at each start. Tables and columns are those that the
-- app's T-SQL and screens read; the data is a small invented company.

create domain Inteiro as int default 0;
create domain Valor as numeric(19,4) default 0;
create domain Texto as varchar(255) default '';

create table ParamGeral (
  NumRegisto int identity primary key, ZerarClientes Inteiro, ZerarFornece Inteiro, ZerarProduto Inteiro,
  LimiteRecapitulativos Valor, ImpostoSelo Valor, TaxaJuroMora Valor, TipoJuroMora Texto, MudNumerAno Inteiro,
  ProdDiversos Texto, ProdDiversos2 Texto, CliDiversos Texto, FornDiversos Texto, TrataVendedor Texto,
  CliArreValor Inteiro, CliArreIva Inteiro, CliArreDesc Inteiro, CliArreMerLin Inteiro, CliArreDescLin Inteiro,
  CliArreIvaLin Inteiro, CliArreMerGeral Inteiro, CliArreDescGeral Inteiro, CliArreIvaGeral Inteiro,
  CliArreTotalGeral Inteiro, CliDecValor Inteiro, CliDecIva Inteiro, CliDecDesc Inteiro, CliDecMerLin Inteiro,
  CliDecDescLin Inteiro, CliDecIvaLin Inteiro, CliDecMerGeral Inteiro, CliDecDescGeral Inteiro, CliDecIvaGeral Inteiro,
  CliDecTotalGeral Inteiro, ForArreValor Inteiro, ForArreIva Inteiro, ForArreDesc Inteiro, ForArreMerLin Inteiro,
  ForArreDescLin Inteiro, ForArreIvaLin Inteiro, ForArreMerGeral Inteiro, ForArreDescGeral Inteiro,
  ForArreIvaGeral Inteiro, ForArreTotalGeral Inteiro, ForDecValor Inteiro, ForDecIva Inteiro, ForDecDesc Inteiro,
  ForDecMerLin Inteiro, ForDecDescLin Inteiro, ForDecIvaLin Inteiro, ForDecMerGeral Inteiro, ForDecDescGeral Inteiro,
  ForDecIvaGeral Inteiro, ForDecTotalGeral Inteiro, CambioDef Texto, ValCambioDef Valor, CambioEuro Texto,
  ValCambioEuro Valor, BanArre Inteiro, BanDec Inteiro, CaiArreMerLin Inteiro, CaiArreDescLin Inteiro,
  CaiArreIvaLin Inteiro, CaiArreMerGeral Inteiro, CaiArreDescGeral Inteiro, CaiArreIvaGeral Inteiro,
  CaiArreTotalGeral Inteiro, CaiDecMerLin Inteiro, CaiDecDescLin Inteiro, CaiDecIvaLin Inteiro, CaiDecMerGeral Inteiro,
  CaiDecDescGeral Inteiro, CaiDecIvaGeral Inteiro, CaiDecTotalGeral Inteiro, CasaDec Inteiro, CasaDecPreco Inteiro,
  CasaDecQuant Inteiro, TipoAvencas Texto, TxIvaAvencas Texto, ProntoVestir Valor, Ano Texto, Mes Texto,
  ControlaAno Texto, ControlaMes Texto, ControlaQuant Texto, GridLine Texto, ContinuaAdicionar Texto, AfectaDep Texto,
  AfectaLev Texto, ImpCabecalhos Texto, ControlaProdutoFornecedor Inteiro, LimpaClientes Inteiro,
  LimpaFornecedores Inteiro, LimpaCaixa Inteiro, LimpaBancos Inteiro, TipoSICliD Texto, TipoSICliC Texto,
  TipoSIForD Texto, TipoSIForC Texto, TipoSIBanD Texto, TipoSIBanC Texto, TipoSIPro Texto, ControlEspecifico Inteiro,
  Corte1 Inteiro, Corte2 Inteiro, Divisao Valor, ConfPassa Inteiro, Server Texto, Empresa Texto, Login Texto,
  PassWord Texto, VencData Inteiro, Lotes Inteiro, TipoSICaiD Texto, TipoSICaiC Texto, RegistosVisualizar Valor,
  converteEuro Inteiro, CriaClientes Inteiro, CriaFornece Inteiro, CriaProdutos Inteiro, CriaFichasServer Texto,
  CriaFichasEmpresa Texto, CriaFichasUID Texto, CriaFichasPass Texto, NomeEstacao Texto, NomeSexo Texto,
  NomeReferencia Texto, NomeModelo Texto, NomeCor Texto, NomeTamanho Texto, NomeComprimento Texto, FTPServer Texto,
  FTPLogin Texto, FTPPWD Texto, FTPPath Texto, AnoCalculo Texto, ActivaItem Inteiro, ActualizaUPC Inteiro,
  ControlOficial Inteiro, Prefixo1Preco Inteiro, Prefixo2Preco Inteiro, Prefixo1Quant Inteiro, Prefixo2Quant Inteiro,
  PrefixoPrecoCorte1 Inteiro, PrefixoPrecoCorte2 Inteiro, PrefixoQuantCorte1 Inteiro, PrefixoQuantCorte2 Inteiro,
  PrefixoPrecoDivisor Valor, PrefixoQuantDivisor Valor, ControlOficialNormal Inteiro, LimiteIvaNdNc Valor,
  ProdutoDespesa Texto, TaxaDespesa Valor, UsaGrelhaRefer Inteiro, AnoAntServer Texto, AnoAntEmpresa Texto,
  AnoAntUID Texto, AnoAntPass Texto, ControlaIVA_FAF Inteiro, NomeEmpresa Texto, ContribuinteEmpresa Texto,
  MoradaEmpresa Texto, LocalidadeEmpresa Texto, CodPostEmpresa Texto, PaisEmpresa Texto, FormulaCalcCambioB Inteiro,
  FormulaIVACli Inteiro, FormulaIVAFor Inteiro, NaoDelDocIntegraContab Inteiro, PrecoTranfAcertos Texto,
  ContabAutenticaSQL Texto, CodigoBarras Inteiro, ConverteuNVARCHAR Inteiro, Converteuvarchar Inteiro,
  LimpaStocks Inteiro, EMail_Assunto Texto, EMail_CorpoMensagem Texto, TipoCursor_Print Inteiro,
  FormulaPrecoMedioCusto Texto, WEuroSal_Server Texto, WEuroSal_Empresa Texto, WEuroSal_Login Texto,
  WEuroSal_Password Texto, LancaMesSeguinte Inteiro, TabDescontosMandaDataVazia Inteiro, CasaDecQuantOutUni Inteiro,
  WUsados_Server Texto, WUsados_Empresa Texto, WUsados_Login Texto, WUsados_Password Texto,
  CtrlBancoReconciliados Inteiro, MargemControlo_Activa Texto, MargemControlo_Margem Valor,
  MargemControlo_Precario Texto, MargemControlo_Password Texto, TransferenciasTemporarias_Activa Texto,
  TransferenciasTemporarias_Armazem Texto, WViaturas_Server Texto, WViaturas_Empresa Texto, WViaturas_Login Texto,
  WViaturas_Password Texto, CapitalSocial Valor, RegistoComercial Texto, ServerSNC Texto, EmpresaSNC Texto,
  LoginSNC Texto, PasswordSNC Texto, ContabAutenticaSQLSNC Texto, AnoSNC Texto, DataEmAberto Texto, PMCArmazem Inteiro,
  Certificacao Texto, ActivaHashAntes2011 Inteiro, EMail_SMTPServer Texto, EMail_SMTPLogin Texto, EMail_SMTPFrom Texto,
  EMail_SMTPTo Texto, EMail_SMTPPassword Texto, EMail_RecebeRecibo Inteiro, EMail_Recibo Texto,
  EMail_CertificaPDF Inteiro, EMail_FicheiroCertificadoNome Texto, EMail_FicheiroCertificadoData Texto,
  EMail_CertificadoPassword Texto, EMail_CertificadoRazao Texto, EMail_CertificadoLocalidade Texto,
  AvisarProdutoMCPrecoBaseZero Inteiro, DesignaComercialEmpresa Texto, RuaEmpresa Texto, NumPoliciaEmpresa Texto,
  DistritoEmpresa Texto, EstabelecimentoEmpresa Texto, TelefoneEmpresa Texto, FaxEmpresa Texto, EmailEmpresa Texto,
  WebSiteEmpresa Texto, ProdutosPatamarEmpresa Texto, DescricaoProdutoVaziaEmpresa Texto,
  DescricaoProdutoEmpresa Texto, Saft_ExpAuto Inteiro, Saft_ExpAutoAnoIni Texto, Saft_ExpAutoDiaIni Inteiro,
  Saft_ExpAutoDiaFim Inteiro, Saft_ExpAutoListaUtil Texto, FS_LimiteBens Valor, FS_LimiteBensServicos Valor,
  ModoEnvioAT Inteiro, FS_AplicaLimites Inteiro, Retalhista Inteiro, FS_CriaCliContrib Inteiro,
  FS_LimitesComIVA Inteiro, FS_LimiteBensServicosComIVA Inteiro, Saft_WebSubUtilizador Texto, Saft_WebPassword Texto,
  Saft_WebCertificadoELSIF Texto, Saft_WebCertificadoAT Texto, DesactivaEnvioTempoReal Inteiro,
  FS_NaoPermirirFecharComIvaIsento Inteiro, ImpSubsContrib Inteiro, ImpSubsContrib_Origem Texto,
  ImpSubsContrib_Destino Texto, Saft_WebPermiteDocZero Inteiro, Saft_WebTimeOut Inteiro, ObrigaSujPassivo Inteiro,
  Transp_ModoReporte Inteiro, Transp_DataIniReporte Texto, Transp_TipoAviso Inteiro, Transp_TempoAvisos Inteiro,
  Transp_ListaUtilAvisos Texto, Transp_WebSubUtilizador Texto, Transp_WebPassword Texto,
  Transp_DesactivaEnvioTempoReal Inteiro, Transp_WebTimeout Inteiro, Saft_SistemaFacturacao Texto, Saft_TercNif Texto,
  Saft_TercNome Texto, Saft_TercLocBD Texto, Transp_NaoPermiteImpSemCodigo Inteiro, CAEEmpresa Texto,
  Transp_ActivaLog Inteiro, IvaCaixa Inteiro, TipoAvencasIvaCAIXA Texto, TipoSIPro_Neg Texto, TipoLayout Inteiro,
  MargemControlo_PrecoArmazem Inteiro, TipoConf Inteiro, controlaQuant_Diversos Inteiro,
  controlaQuant_Servicos Inteiro, controlaQuant_Portes Inteiro, PrecarioEntMovStk Texto, TipoRecalcularPMC Texto,
  ControloDiasData Inteiro, SituacaoDefaultClientePrint Texto, SituacaoDefaultFornecePrint Texto,
  SituacaoDefaultProdutoPrint Texto, AplicaControloMVO Inteiro, AplicaControloMVOTodosMov Inteiro,
  ContLancRefSai Inteiro, WebSInicioEnvio Texto, MargemControlo_PermitePrecoZero Inteiro, InibirLotesMeses Inteiro
);
create table UtilConfGeral (
  NumRegisto int identity primary key, Utilizador Texto, Armazem Texto, Caixa Texto, AltArmazem Texto, AltCaixa Texto,
  TipoFac Texto, AbreCaixa Texto, Utiliz Texto, DataSys Texto, OnLine Texto, VendaPronto Texto, VendaCredito Texto,
  DVendaPronto Texto, DVendaCredito Texto, Guia Texto, ParaQuant Texto, ParaPreco Texto, Precario Texto, PVP Texto,
  Descontos Texto, Desconto1 Texto, Desconto2 Texto, Desconto3 Texto, ParaDesc1 Texto, ParaDesc2 Texto,
  ParaDesc3 Texto, ParaDescGeral Texto, DescGeral Texto, ParaIva Texto, ParaUniVenda Texto, ParaObsLin Inteiro,
  ParaData Texto, ParaNum Texto, ParaVend Texto, VendDef Texto, VendedorUtil Texto, ParaObsExtrato Inteiro,
  ParaObsGerais Inteiro, ParaCargas Texto, AltTipoMov Texto, Impressora Texto, Obs1 Texto, Obs2 Texto, Obs3 Texto,
  ImpTotal Texto, ImpIvas Texto, ClientesDiv Texto, TipoImpTalao Texto, VerAvencas Texto, ActivaPreDatados Texto,
  ActivaAtribuicoes Texto, IvaIncluido Texto, GuiaTransp Texto, Excepcao Inteiro, QuantDef Valor, ParaObsLinha Texto,
  AltDescritPro Texto, MensagCli Texto, MensagFor Texto, MensagPro Texto, MensagProPMC Texto, DocAberto Texto,
  MensagDocVencFor Texto, ConfPassa Inteiro, BloqProduto Texto, AltPVP Texto, LimitaDescontos Inteiro,
  LimitDesc1 Valor, LimitDesc2 Valor, LimitDesc3 Valor, LimitDescFinanc Valor, paraCondPag Inteiro, paraCambio Inteiro,
  VerSaldoCliente Inteiro, GuardaVendedor Inteiro, ProdutosArmazemUtilizador Inteiro, ImpChequeD Inteiro,
  ImpChequeC Inteiro, ParaDescGeralTotal Inteiro, PesquisaPro Inteiro, PermiteDocZero Inteiro, ParaLocalizacao Inteiro,
  DescFFPro Inteiro, DescFFFor Inteiro, UltPrecoFacturaFornece Inteiro, VerLocalizaCli Inteiro, ArmazemOrigem Texto,
  ActivaLetras Inteiro, AltPVPIgualZero Inteiro, UsaDisplay Inteiro, CodigoDisplay Texto, ActivaPVFaF Inteiro,
  PrecarioFaF Texto, ParaMatricula Inteiro, CaminhoOrigem Texto, ArmazemVendedor Texto, NumUltEnc Texto,
  PapelImpEnc Texto, ParaFormaPag Inteiro, PedeConfirmaDoc Inteiro, SuperRapido Inteiro, MostraCliDiverso Inteiro,
  ImpTalaoEuros Inteiro, PortaTalao Texto, PredatadoUtil Inteiro, IvaVendas Texto, ImpCodProduto Inteiro,
  SaltaLinhas Inteiro, MostrarFormFechaDoc Inteiro, MostrarFormCliDiversos Inteiro, Bancos Texto,
  NaoLancLocZero Inteiro, ImprimeTalao Inteiro, ImpTalaoVias Inteiro, BloqueiaCliente Inteiro, PausaImpressao Inteiro,
  ImpTalaoViasTipoMov Inteiro, CaixaCOM Texto, RecebeMensagemEDI Inteiro, MostraDocumentosMovCli Inteiro,
  ImpProdutoNumaSoLinha Inteiro, ImpProdutoNumaSoLinhaAlternativa Inteiro, ImpTalaoResumo Inteiro,
  ActivaLogGeral Inteiro, PermiteEliminarMovBancoReflectidos Inteiro, PermiteEliminarMovCaixaReflectidos Inteiro,
  MensagemCompara_Numero_Data Inteiro, ImpTaloesFonte Texto, ImpTaloesFonteTamanho Texto,
  MoviPesa_EtiquetaUnidade Texto, MoviPesa_EtiquetaPalete Texto, MoviPesa_PrefixoLote Texto,
  MoviPesa_PermiteCriarParcela Inteiro, IntegraFAF Inteiro, IntegraFAC Inteiro, IntegraTRA Inteiro, IntegraABT Inteiro,
  IntegraDFF Inteiro, IntegraDFC Inteiro, IntegraACR Inteiro, IntegraPEI Inteiro, AbrirMovimentos Inteiro,
  MoviPesa_EtiquetaEmbalagem Texto, ConfirmacaoEncerramento Texto, DecimaisImpTaloes Inteiro,
  ControlaEDI_Timer Inteiro, VerBonus Inteiro, VerBonusProduto Inteiro, DescontoPontos Texto,
  UltDescontoFacturaFornece Inteiro, ImprimeAtribuiTalao Inteiro, IgnoraPassosPOS Inteiro, VariosPagaComo Inteiro,
  ParaCobrador Texto, VendaProntoB Texto, VendaCreditoB Texto, InibirPrecosWEuroObras Inteiro,
  VerObservaCliente Inteiro, AltDescritProActualizaFicha Inteiro, TipoStkNaObsLote Inteiro,
  AssumirSemprePrimeiroLote Inteiro, TrataMedicamentoIvaIncluido Inteiro, ParaProdutoDiversos Inteiro,
  ActualizaFichaProFAF Inteiro, PermiteDefPrecarioCAB Inteiro, AplicaReembolsos Inteiro, LancaSemContribuinte Inteiro,
  ImpVendedorTalao Inteiro, TemBalanca Inteiro, DisplayOffLine Texto, NaoPermiteLanLoteExpirado Inteiro,
  NaoPermiteLanLoteExpiradoMeses Inteiro, CaixaDinheiroPorDrive Inteiro, ArmazemFornecedor Texto,
  VerificaValorIliq Inteiro, BeepLancMovPro Inteiro, ListaTeclasPersonalizadas Texto, VerAvisoEncPenCli Inteiro,
  ImpSaldoClienteTalao Inteiro, VendedorGRemessa Texto, ArmazensAcessos Texto, NaoCarregaFichasCliNaAbertura Inteiro,
  NaoCarregaFichasForNaAbertura Inteiro, ImpTexto_Simultaneo Texto, Carga_DH Texto, Carga_DH_AddMinutos Inteiro,
  Carga_DH_AddFuso Inteiro, Carga_DH_AddHora Inteiro, Carga_LD Texto, ParaCargas_DH Inteiro, ParaDescargas Inteiro,
  AplicaBonusEncMedic Inteiro, Carga_DH_HoraFinal_Fixa Texto, Carga_DH_HoraInicial_Fixa Texto, AltArmazemTRA Inteiro,
  ArmazensAcessosTRA Texto, PedirNumGuia Inteiro, DefVendedorAbreDoc Inteiro, CriaCliente Inteiro, ImpUnidade Inteiro,
  AcessoFichaCliente Inteiro, PermiteDefPrecoDescCliPro Inteiro, ParaCAE Inteiro, ObrigaAtribuir Inteiro,
  NumViasImpEnc Inteiro
);
create table ParamGeral_OutrosDados (
  NumRegisto int identity primary key, OC50001_ObrigaAlteraPass Inteiro, OC50001_TiposMovTemplate Inteiro,
  OC50001_NaoAltDescricaoProduto Inteiro, OC50001_NaoEliminaFtNc Inteiro, OC50001_NaoLancaNegativoDoc Inteiro,
  OC50001_NaoAltDescricaoProdutoDIV Inteiro, D8632_NaoAltNumerador Inteiro, DC1442015_Informacao Texto,
  ActualizaPrecosVenda Inteiro, ActualizaPrecosVendaHorario Texto, ActualizaPrecosVendaUltAct Texto,
  CriaProdutosIvaZona Texto, Pwd_CompMin Inteiro, Pwd_NumMai Inteiro, Pwd_NumMin Inteiro, Pwd_NumNum Inteiro,
  Pwd_NumEsp Inteiro, Pwd_Expira Inteiro, Pwd_ExpiraObriga Inteiro, Pwd_SegurancaZip Texto, Hsh_SegurancaZip Texto,
  ClassificaRGPD Inteiro, AdiantamentoProduto Texto, AdiantamentoGeraObserva Inteiro,
  QRCode_PermiteMovSemCodigoValida Inteiro, QRCode_GeraSemCodValida Inteiro, QRCode_AnoIniValidaSeries Texto,
  QRCode_AnoIniQRCode Texto, ATCUD_WebSubUtilizador Texto, ATCUD_WebPassword Texto, ATCUD_WebTimeout Inteiro,
  CtrlDocsATC Inteiro, CtrlAnoATCUD Inteiro, Consigna_Tipos Texto, Consigna_TiposDev Texto, Consigna_Util Texto,
  Consigna_DiasAlert Inteiro, Consigna_DiasAlertGC Inteiro, PermiteVariasTRA_ArmOrig Inteiro, PrecoAplicadoTRA Texto
);

create table ParamGeral_LimRetFonte (NumRegisto int identity primary key, TipoRetencao Texto, DataIni Texto, DataFim Texto, ValMinimo Valor);
create table Utilizador (NumRegisto int identity primary key, Codigo Texto, Login Texto, Password Texto);
create table Acessos (NumRegisto int identity primary key, Utilizador Texto, Chave Texto, Chave1 Texto, Form Texto, Caption Texto,
  Ctrl Texto, CtrlCap Texto, Value Inteiro, CampoTMP Inteiro, ConfPassa Inteiro);
create table ConfigWeFatLine (NumRegisto int identity primary key, Utilizador Texto, Tabela Texto, Campo Texto, Valor Texto);
create table TabSituacao (NumRegisto int identity primary key, Codigo Texto, Descricao Texto, Movimenta Inteiro);
create table Clientes (NumRegisto int identity primary key, Codigo Texto, Descricao Texto, Situacao Texto, Grupo Texto, Familia Texto,
  SubFamilia Texto, Diversos Texto, Deferencia Texto, Morada Texto, Local Texto, CodPost Texto, Contribuinte Texto, Telefone Texto,
  Telemovel Texto, Fax Texto, Email Texto, Site Texto, Pais Texto, Vendedor Texto, PagaComo Texto, LimiteCredito Valor, CondPag Valor,
  Desconto1 Valor, Desconto2 Valor, Desconto3 Valor, Observa Texto, DataCriacao Texto);
create table MovCliente (NumRegisto int identity primary key, Tipo Texto, Numero Texto, Ano Texto, Data date, DataSys timestamp,
  Codigo Texto, Descricao Texto, Contribuinte Texto, Valor Valor, Iva Valor, Desconto Valor, TotalDoc Valor, Afecta Texto,
  Estado Texto, Modulo Texto, Utilizador Texto, Armazem Texto, Observa Texto);

insert into ParamGeral (NomeEmpresa, ContribuinteEmpresa, MoradaEmpresa, LocalidadeEmpresa, CodPostEmpresa, PaisEmpresa,
  RuaEmpresa, NumPoliciaEmpresa, DistritoEmpresa, TelefoneEmpresa, EmailEmpresa, CAEEmpresa, CapitalSocial, RegistoComercial,
  Ano, AnoCalculo, CasaDec, CasaDecPreco, CasaDecQuant, CasaDecQuantOutUni, CambioDef, CambioEuro, ValCambioDef, ValCambioEuro,
  CliDiversos, ProdDiversos, RegistosVisualizar, Lotes, NomeEstacao, NomeSexo, NomeReferencia, NomeModelo, NomeCor,
  NomeTamanho, NomeComprimento, ObrigaSujPassivo, Retalhista)
values ('Distribuidora Alimentar do Sul, Lda.', '507236149', 'Rua da Estação, 45', 'Beja', '7800-123', 'PT',
  'Rua da Estação', '45', 'Beja', '284 310 200', 'geral@dasul.pt', '46390', 50000, 'CRC Beja',
  '2024', '2020', 2, 3, 2, 2, 'EUR', 'EUR', 1, 1,
  '0', 'DIV', 500, 1, 'Estação', 'Sexo', 'Referência', 'Modelo', 'Cor',
  'Tamanho', 'Comprimento', 1, 0);

insert into ParamGeral_OutrosDados (DC1442015_Informacao, QRCode_AnoIniQRCode, CtrlAnoATCUD) values ('', '2022', 2023);
insert into ParamGeral_LimRetFonte (TipoRetencao, DataIni, DataFim, ValMinimo) values ('IRS', '2020-01-01', '', 25);

insert into Utilizador (Codigo, Login, Password) values ('01', 'Administrador', 'admin'), ('05', 'Joana Martins', 'vendas5');

insert into UtilConfGeral (Utilizador, Armazem, Caixa, AltArmazem, ParaData, ParaQuant, ParaPreco, ParaDesc1, ParaDesc2, ParaDesc3,
  ParaIva, ParaUniVenda, IvaIncluido, VendDef, VendedorUtil, ParaFormaPag, MostraCliDiverso, ActivaAtribuicoes, PermiteDocZero,
  LimitaDescontos, LimitDesc1, LimitDesc2, LimitDesc3, ParaObsLin, ParaObsGerais, DecimaisImpTaloes, ImpTalaoVias, NumViasImpEnc)
values ('01', '01', '01', '1', '1', '1', '1', '1', '1', '1', '1', '1', '0', 'U', '01', 1, 1, '1', 0, 0, 0, 0, 0, 1, 1, 2, 1, 1),
       ('05', '01', '01', '0', '0', '1', '0', '1', '0', '0', '0', '0', '0', 'U', '05', 0, 1, '0', 0, 1, 10, 5, 0, 1, 0, 2, 1, 1);

-- User 05 may query products, keep clients (not delete them) and take orders; the rest is denied.
insert into Acessos (Utilizador, Chave, Form, Caption, Value) values
  ('05', 'WeFatLinefrmConsultaProdutosConsulta de Produtos', 'frmConsultaProdutos', 'Consulta de Produtos', 1),
  ('05', 'WeFatLinefrmClientesFicha de Clientes', 'frmClientes', 'Ficha de Clientes', 1),
  ('05', 'WeFatLinefrmClientesFicha de ClientesfrmClientes_butAdicionar', 'frmClientes', 'Adicionar', 1),
  ('05', 'WeFatLinefrmClientesFicha de ClientesfrmClientes_butAlterar', 'frmClientes', 'Alterar', 1),
  ('05', 'WeFatLinefrmClientesFicha de ClientesfrmClientes_butPesquisar', 'frmClientes', 'Pesquisar', 1),
  ('05', 'WeFatLinefrmClientesFicha de ClientesfrmClientes_butGravar', 'frmClientes', 'Gravar', 1),
  ('05', 'WeFatLinefrmEncCli1Encomendas de Clientes', 'frmEncCli1', 'Encomendas de Clientes', 1),
  ('05', 'WeFatLinefrmFaturaCli1Faturação de Clientes', 'frmFaturaCli1', 'Faturação de Clientes', 0),
  ('05', 'WeFatLinefrmRecibosProcessamento de Recibos', 'frmRecibos', 'Processamento de Recibos', 0),
  ('05', 'WeFatLinefrm2Vias2ªs Vias de Documentos', 'frm2Vias', '2ªs Vias de Documentos', 0);

-- User 05 sees only her own clients (Funcoes.string_ConfigWeFatLineBuildWhere)
insert into ConfigWeFatLine (Utilizador, Tabela, Campo, Valor) values ('05', 'Clientes', 'Vendedor', '05');

insert into TabSituacao (Codigo, Descricao, Movimenta) values ('0', 'Activo', 1), ('1', 'Bloqueado', 0), ('2', 'Contencioso', 0);

insert into Clientes (Codigo, Descricao, Situacao, Diversos, Morada, Local, CodPost, Contribuinte, Telefone, Email, Pais, Vendedor,
  PagaComo, LimiteCredito, CondPag, Desconto1, DataCriacao) values
  ('0', 'Consumidor Final', '0', '1', '', '', '', '999999990', '', '', 'PT', '01', 'NU', 0, 0, 0, '2020-01-02'),
  ('1', 'Restaurante O Lagar, Lda.', '0', '0', 'Largo do Rossio, 3', 'Évora', '7000-590', '508412617', '266 700 120',
    'olagar@mail.pt', 'PT', '05', 'TR', 2500, 30, 5, '2021-03-15'),
  ('2', 'Mercearia Central de Beja, Unipessoal Lda.', '0', '0', 'Rua de Mértola, 112', 'Beja', '7800-475', '513607285',
    '284 322 410', 'mcbeja@mail.pt', 'PT', '05', 'NU', 1000, 30, 0, '2022-06-01'),
  ('3', 'Manuel Joaquim Fernandes', '0', '0', 'Monte da Várzea', 'Serpa', '7830-301', '218745303', '962 114 580', '', 'PT',
    '01', 'NU', 0, 0, 0, '2023-01-20'),
  ('4', 'Café Avenida - Rui Batista', '1', '0', 'Avenida da República, 8', 'Moura', '7860-201', '196325412', '285 251 090', '',
    'PT', '01', 'NU', 500, 30, 0, '2021-09-09');

-- Open balance of client 2: two invoices (D+) less a receipt (C+) = 900.00
insert into MovCliente (Tipo, Numero, Ano, Data, DataSys, Codigo, Descricao, Contribuinte, Valor, Iva, TotalDoc, Afecta, Estado,
  Modulo, Utilizador, Armazem) values
  ('FT', '101', '2024', '2024-02-05', '2024-02-05 10:12:00', '2', 'Mercearia Central de Beja, Unipessoal Lda.', '513607285',
    569.11, 130.89, 700.00, 'D+', 'N', 'FC', '05', '01'),
  ('FT', '118', '2024', '2024-03-11', '2024-03-11 16:40:00', '2', 'Mercearia Central de Beja, Unipessoal Lda.', '513607285',
    487.80, 112.20, 600.00, 'D+', 'N', 'FC', '05', '01'),
  ('RE', '40', '2024', '2024-03-20', '2024-03-20 09:05:00', '2', 'Mercearia Central de Beja, Unipessoal Lda.', '513607285',
    400.00, 0, 400.00, 'C+', 'N', 'RE', '05', '01');

-- App updates (UpdateClient on the menu): the package offered per app, and what it requires: the version of the
-- database's dependency (spEDOCS) now and needed, and the service version needed.
create table Actualizacoes (NumRegisto int identity primary key, Pacote Texto, Aplicacao Texto, Versao Texto, Dependencia Texto,
  VersaoDependencia Texto, VersaoDependenciaNecessaria Texto, VersaoServicoNecessaria Texto);
insert into Actualizacoes (Pacote, Aplicacao, Versao, Dependencia, VersaoDependencia, VersaoDependenciaNecessaria, VersaoServicoNecessaria)
values ('pt.elsif.wefatline', 'WeFatLine', '3.2', 'spEDOCS', '2024.05', '2024.03', '2024.01');

-- Line observations used before (frmObsLin_dlg, long press on the menu's company name)
create table HistoricoObs (NumRegisto int identity primary key, Codigo Texto, Observa varchar(8000) default '');
insert into HistoricoObs (Codigo, Observa) values
  ('001', 'Entregar até às 10h, pela porta das traseiras'),
  ('002', 'Produto para substituição de unidade danificada'),
  ('003', 'Oferta de campanha: não cobrar'),
  ('004', 'Cliente levanta no armazém');
