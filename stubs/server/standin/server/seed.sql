-- Stand-in for the company's server: the schema and seed data of its one company (an ERP database in
-- SQL Server), loaded into H2 (MODE=MSSQLServer) at each start. Tables and columns are those that the
-- app's T-SQL and screens read; the data is a small invented company, a food distributor in Beja.
-- Codes and texts are '' rather than NULL, as the ERP keeps them; dates of movements are dates, other dates text.
-- Document numbers have 8 digits (TBL_TabTipoMov.GetProxNumero).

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

create domain Memo as varchar(8000) default '';

-- General parameters, users and what they may do --------------------------------------------------------------------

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
-- The working year is this year, as the documents below are dated from today
update ParamGeral set Ano = cast(year(current_date) as varchar(4));

insert into ParamGeral_OutrosDados (DC1442015_Informacao, QRCode_AnoIniQRCode, CtrlAnoATCUD) values ('', '2022', 2023);

-- A withholding type in force between dates: below ValMinimo it may be waived; Taxa its rate on a service's net value
create table ParamGeral_LimRetFonte (NumRegisto int identity primary key, TipoRetencao Texto, DataIni Texto, DataFim Texto, ValMinimo Valor,
  Taxa Valor);
insert into ParamGeral_LimRetFonte (TipoRetencao, DataIni, DataFim, ValMinimo, Taxa) values ('IRS', '2020-01-01', '', 25, 23);

create table Utilizador (NumRegisto int identity primary key, Codigo Texto, Login Texto, Password Texto);
insert into Utilizador (Codigo, Login, Password) values ('01', 'Administrador', 'admin'), ('05', 'Joana Martins', 'vendas5');

insert into UtilConfGeral (Utilizador, Armazem, Caixa, AltArmazem, ParaData, ParaQuant, ParaPreco, ParaDesc1, ParaDesc2, ParaDesc3,
  ParaIva, ParaUniVenda, IvaIncluido, VendDef, VendedorUtil, ParaFormaPag, MostraCliDiverso, ActivaAtribuicoes, PermiteDocZero,
  LimitaDescontos, LimitDesc1, LimitDesc2, LimitDesc3, ParaObsLin, ParaObsGerais, DecimaisImpTaloes, ImpTalaoVias, NumViasImpEnc)
values ('01', '01', '01', '1', '1', '1', '1', '1', '1', '1', '1', '1', '0', 'U', '01', 1, 1, '1', 0, 0, 0, 0, 0, 1, 1, 2, 1, 1),
       ('05', '01', '01', '0', '0', '1', '0', '1', '0', '0', '0', '0', '0', 'U', '05', 0, 1, '0', 0, 1, 10, 5, 0, 1, 0, 2, 1, 1);

create table Acessos (NumRegisto int identity primary key, Utilizador Texto, Chave Texto, Chave1 Texto, Form Texto, Caption Texto,
  Ctrl Texto, CtrlCap Texto, Value Inteiro, CampoTMP Inteiro, ConfPassa Inteiro);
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
create table ConfigWeFatLine (NumRegisto int identity primary key, Utilizador Texto, Tabela Texto, Campo Texto, Valor Texto);
insert into ConfigWeFatLine (Utilizador, Tabela, Campo, Valor) values ('05', 'Clientes', 'Vendedor', '05');


-- Code tables (the pickers' lists and the record loaders) -------------------------------------------------------------

create table TabSituacao (NumRegisto int identity primary key, Codigo Texto, Descricao Texto, Movimenta Inteiro);
insert into TabSituacao (Codigo, Descricao, Movimenta) values ('0', 'Activo', 1), ('1', 'Bloqueado', 0), ('2', 'Contencioso', 0);

create table TabPais (NumRegisto int identity primary key, Codigo Texto, Descricao Texto);
insert into TabPais (Codigo, Descricao) values ('PT', 'Portugal'), ('ES', 'Espanha'), ('FR', 'França');

-- Postal codes; v_TabPostal is what documents join on, with a blank code for documents without one (final consumer)
create table TabPostal (NumRegisto int identity primary key, Codigo Texto, Descricao Texto, Rua Texto, Distrito Texto);
insert into TabPostal (Codigo, Descricao, Rua, Distrito) values
  ('7800-123', 'BEJA', 'Rua da Estação', 'Beja'), ('7800-475', 'BEJA', 'Rua de Mértola', 'Beja'),
  ('7830-301', 'SERPA', 'Monte da Várzea', 'Beja'), ('7860-201', 'MOURA', 'Avenida da República', 'Beja'),
  ('7000-590', 'ÉVORA', 'Largo do Rossio', 'Évora'), ('7000-661', 'ÉVORA', 'Rua do Raimundo', 'Évora'),
  ('7005-145', 'ÉVORA', 'Zona Industrial de Almeirim', 'Évora');
create view v_TabPostal as select Codigo, Descricao from TabPostal union select '', '';

create table TabGrupoCli (NumRegisto int identity primary key, Codigo Texto, Descricao Texto);
insert into TabGrupoCli (Codigo, Descricao) values ('RET', 'Retalho'), ('HOR', 'Hotelaria e restauração'), ('PAR', 'Particulares');
create table TabFamCli (NumRegisto int identity primary key, Codigo Texto, Descricao Texto);
insert into TabFamCli (Codigo, Descricao) values ('BJ', 'Distrito de Beja'), ('EV', 'Distrito de Évora');
create table TabSubFamCli (NumRegisto int identity primary key, Codigo Texto, Descricao Texto);
insert into TabSubFamCli (Codigo, Descricao) values ('MER', 'Mercearias'), ('RES', 'Restaurantes'), ('CAF', 'Cafés e pastelarias'),
  ('CF', 'Consumidores finais');
create table TabVendedor (NumRegisto int identity primary key, Codigo Texto, Descricao Texto);
insert into TabVendedor (Codigo, Descricao) values ('01', 'Vendas - Sede'), ('05', 'Joana Martins');
create table TabCobradores (NumRegisto int identity primary key, Codigo Texto, Descricao Texto);
insert into TabCobradores (Codigo, Descricao) values ('01', 'Tesouraria - Sede'), ('05', 'Joana Martins');

create table TabGrupoPro (NumRegisto int identity primary key, Codigo Texto, Descricao Texto);
insert into TabGrupoPro (Codigo, Descricao) values ('ALI', 'Alimentar'), ('BEB', 'Bebidas'), ('DIV', 'Diversos');
create table TabFamPro (NumRegisto int identity primary key, Codigo Texto, Descricao Texto);
insert into TabFamPro (Codigo, Descricao) values ('MER', 'Mercearia'), ('LAC', 'Lacticínios'), ('CHA', 'Charcutaria'),
  ('VIN', 'Vinhos'), ('AGS', 'Águas e sumos'), ('CER', 'Cervejas'), ('DIV', 'Diversos');
create table TabSubFamPro (NumRegisto int identity primary key, Codigo Texto, Descricao Texto);
insert into TabSubFamPro (Codigo, Descricao) values ('AZE', 'Azeites'), ('ARR', 'Arroz e massas'), ('CON', 'Conservas'),
  ('QUE', 'Queijos'), ('LEI', 'Leite'), ('ENC', 'Enchidos'), ('VTI', 'Vinho tinto'), ('AGU', 'Águas'), ('SUM', 'Sumos'),
  ('CER', 'Cervejas');
create table TabUnidades (NumRegisto int identity primary key, Codigo Texto, Descricao Texto);
insert into TabUnidades (Codigo, Descricao) values ('UN', 'Unidade'), ('KG', 'Quilograma'), ('CX', 'Caixa'), ('LT', 'Litro');
-- Other sale units, with how many sale units each holds
create table OutUnidades (NumRegisto int identity primary key, Codigo Texto, Descricao Texto, Quantidade Valor);
insert into OutUnidades (Codigo, Descricao, Quantidade) values ('CX6', 'Caixa de 6 unidades', 6), ('CX12', 'Caixa de 12 unidades', 12);
create table TabExpedicoes (NumRegisto int identity primary key, Codigo Texto, Descricao Texto);
insert into TabExpedicoes (Codigo, Descricao) values ('VP', 'Viatura própria'), ('TR', 'Transportadora'), ('CL', 'Levantado pelo cliente');

create table PagaComo (NumRegisto int identity primary key, Codigo Texto, Descricao Texto, Reembolso Inteiro, Foto varbinary);
insert into PagaComo (Codigo, Descricao) values ('NU', 'Numerário'), ('MB', 'Multibanco'), ('CH', 'Cheque'), ('TR', 'Transferência bancária');
create table Bancos (NumRegisto int identity primary key, Codigo Texto, Descricao Texto, Situacao Texto);
insert into Bancos (Codigo, Descricao, Situacao) values ('CGD', 'Caixa Geral de Depósitos', '0'), ('BCP', 'Banco Comercial Português', '0');
create table ContaBan (NumRegisto int identity primary key, Banco Texto, Conta Texto, Descricao Texto, TipoConta Texto, Nib Texto,
  Plafom Valor, GestorConta Texto, Contabil Texto, Observa Memo, Utilizador Texto, DataSys Texto, Situacao Texto, ConfPassa Inteiro,
  Defeito Inteiro, PagaComo Texto, LocalEmissao Texto, ContabilSNC Texto, TipoExporta Texto, BIC Texto, IBAN Texto, IDSepa Texto,
  ValidadeDoc Inteiro, SequenciaCCB Inteiro, IncluiPurpNaLinhaSEPA Inteiro);
insert into ContaBan (Banco, Conta, Descricao, TipoConta, Situacao, Defeito, PagaComo, LocalEmissao, BIC, IBAN) values
  ('CGD', '0123456789', 'CGD - Conta à ordem', 'DO', '0', 1, 'TR', 'Beja', 'CGDIPTPL', 'PT50003501230001234567890'),
  ('BCP', '4567890123', 'Millennium - Conta à ordem', 'DO', '0', 1, 'TR', 'Beja', 'BCOMPTPL', 'PT50003300004567890123456');
create table Cambios (NumRegisto int identity primary key, Codigo Texto, Abreviatura Texto, Descricao Texto, Valor Valor);
insert into Cambios (Codigo, Abreviatura, Descricao, Valor) values ('EUR', 'EUR', 'Euro', 1), ('USD', 'USD', 'Dólar dos EUA', 1.08);
create table TabCAE (NumRegisto int identity primary key, Codigo Texto, Descricao Texto, CAEPrinc Inteiro);
insert into TabCAE (Codigo, Descricao, CAEPrinc) values
  ('46390', 'Comércio por grosso não especializado de produtos alimentares, bebidas e tabaco', 1),
  ('47111', 'Comércio a retalho em supermercados e hipermercados', 0);

-- VAT: sale rates (CompraVenda 'V'), for goods (IvaPortes/IvaServicos '0', as the products' Portes/Servico)
create table TabIva (NumRegisto int identity primary key, Codigo Texto, Descricao Texto, Taxa Valor, Incluido Inteiro, Situacao Texto,
  CompraVenda Texto, IvaPortes Texto, IvaServicos Texto, MotivoIseIva Texto);
insert into TabIva (Codigo, Descricao, Taxa, Situacao, CompraVenda, IvaPortes, IvaServicos, MotivoIseIva) values
  ('NOR', 'Taxa normal', 23, '0', 'V', '0', '0', ''), ('INT', 'Taxa intermédia', 13, '0', 'V', '0', '0', ''),
  ('RED', 'Taxa reduzida', 6, '0', 'V', '0', '0', ''), ('ISE', 'Isento', 0, '0', 'V', '0', '0', 'M07');
create table TabMotivosIseIva (NumRegisto int identity primary key, Codigo Texto, Mencao Texto, Norma Texto, MotivoOficial Texto,
  DataSys Texto, Utilizador Texto);
insert into TabMotivosIseIva (Codigo, Mencao, Norma, MotivoOficial) values
  ('M07', 'Isento artigo 9.º do CIVA', 'Artigo 9.º do CIVA', 'M07'),
  ('M10', 'IVA - regime de isenção', 'Artigo 53.º do CIVA', 'M10'),
  ('M16', 'Isento artigo 14.º do RITI', 'Artigo 14.º do RITI', 'M16');
create table TabDescontosTabelados (NumRegisto int identity primary key, Codigo Texto, Descricao Texto, Desconto1 Valor,
  Desconto2 Valor, Desconto3 Valor);
insert into TabDescontosTabelados (Codigo, Descricao, Desconto1, Desconto2) values ('DR5', 'Revenda 5%', 5, 0), ('DH', 'Hotelaria 5+2%', 5, 2);
create table TabMedidas (NumRegisto int identity primary key, Codigo Texto, Medida Valor);
insert into TabMedidas (Codigo, Medida) values ('050', 0.5), ('100', 1);
create table TabMaquinas (NumRegisto int identity primary key, Record Inteiro, Codigo Texto, Descricao Texto, Ano Texto, Motor Texto,
  Carrocaria Texto, Peso Texto, Pneumaticos Texto, Cilindrada Texto, Utilizador Texto, DataSys Texto, Marca Texto, Modelo Texto,
  Cor Texto, Situacao Texto, SituacaoObserva Texto, TipoMaquina Texto, DataRegisto Texto, AvisoEmail Inteiro, AvisoSMS Inteiro);
insert into TabMaquinas (Record, Codigo, Descricao, Ano, Motor, Marca, Modelo, Cor, Situacao) values
  (1, 'V01', 'Carrinha Renault Master', '2019', '2.3 dCi', 'Renault', 'Master', 'Branco', '0');
create table Obras (NumRegisto int identity primary key, Record Inteiro, NumObra Texto, Descricao Texto, Cliente Texto, DataFim Texto);
-- Print layouts that a movement type names (ImpDoc, ImpDoc2Via)
create table PDocumentos (Record int identity primary key, Codigo Texto, Nome Texto);
insert into PDocumentos (Codigo, Nome) values ('FT80', 'Fatura - talão 80 mm'), ('RE80', 'Recibo - talão 80 mm'),
  ('EC80', 'Nota de encomenda - talão 80 mm');
create table ImpostosConfig (NumRegisto int identity primary key, Codigo Texto, Descricao Texto);
insert into ImpostosConfig (Codigo, Descricao) values ('IABA', 'Imposto sobre o álcool e as bebidas alcoólicas');
create table ConfigSIBS (NumRegisto int identity primary key, Entidade Texto);

-- Warehouses; Linha1..7 head their printed documents
create table Armazens (NumRegisto int identity primary key, Codigo Texto, Descricao Texto, Morada Texto, Local Texto, CodPost Texto,
  ObsGerais Memo, Linha1 Texto, Linha2 Texto, Linha3 Texto, Linha4 Texto, Linha5 Texto, Linha6 Texto, Linha7 Texto);
insert into Armazens (Codigo, Descricao, Morada, Local, CodPost, Linha1, Linha2, Linha3, Linha4, Linha5, Linha6, Linha7) values
  ('01', 'Armazém Central - Beja', 'Rua da Estação, 45', 'Beja', '7800-123', 'Distribuidora Alimentar do Sul, Lda.',
    'Rua da Estação, 45', '7800-123 Beja', 'Contribuinte: 507236149', 'Tel.: 284 310 200', 'geral@dasul.pt',
    'Capital social: 50.000,00 EUR - CRC Beja'),
  ('02', 'Armazém de Évora', 'Zona Industrial de Almeirim, Lote 12', 'Évora', '7005-145', 'Distribuidora Alimentar do Sul, Lda.',
    'Zona Industrial de Almeirim, Lote 12', '7005-145 Évora', 'Contribuinte: 507236149', 'Tel.: 266 740 310', 'evora@dasul.pt',
    'Capital social: 50.000,00 EUR - CRC Beja');

-- Movement types. Modulo: FC invoicing, CL client account (receipts), EC orders, BA bank. Afecta*: what the type moves,
-- 'D+'/'C-' raise and 'D-'/'C+' lower a balance, 'S+' is a stock exit, 'S-' its return, 'NA' none. Mov_UltNumero:
-- the last number issued (8 digits); Vias: copies printed; ImpDoc/ImpDoc2Via: print layouts (PDocumentos).
create table TabTipoMov (NumRegisto int identity primary key, Codigo Texto, Descricao Texto, Modulo Texto, Observa Memo,
  AfectaCli varchar(2) default 'NA', AfectaFor varchar(2) default 'NA', AfectaStk varchar(2) default 'NA',
  AfectaCaixa varchar(2) default 'NA', AfectaBan varchar(2) default 'NA', AfectaIva Inteiro, TipoMovClassifica Texto,
  AutoFacturacao Inteiro, IvaCaixa Inteiro, GuiaTransp Inteiro, PedeDadosTransp Inteiro, Cae Texto, Vias Inteiro, Recibo Inteiro,
  CopiaDocumentoOriginal Inteiro, Situacao varchar(255) default '0', Mov_UltNumero Texto, Mov_PodeMexerNumero Inteiro,
  TipoDesconto Texto, MotivoIseIVA Texto, ImpDoc Texto, ImpDoc2Via Texto, RecebePorEmailPDF Inteiro);
insert into TabTipoMov (Codigo, Descricao, Modulo, AfectaCli, AfectaStk, AfectaCaixa, AfectaBan, AfectaIva, TipoMovClassifica,
  GuiaTransp, PedeDadosTransp, Recibo, Vias, Mov_UltNumero, ImpDoc, ImpDoc2Via) values
  ('FT', 'Fatura', 'FC', 'D+', 'S+', 'NA', 'NA', 1, 'FT', 0, 0, 0, 2, '00000003', 'FT80', 'FT80'),
  ('FS', 'Fatura simplificada', 'FC', 'NA', 'S+', 'D+', 'NA', 1, 'FS', 0, 0, 0, 1, '00000001', 'FT80', 'FT80'),
  ('FR', 'Fatura-recibo', 'FC', 'NA', 'S+', 'D+', 'NA', 1, 'FR', 0, 0, 0, 1, '00000001', 'FT80', 'FT80'),
  ('NC', 'Nota de crédito', 'FC', 'C+', 'S-', 'NA', 'NA', 1, 'NC', 0, 0, 0, 2, '00000001', 'FT80', 'FT80'),
  ('GR', 'Guia de remessa', 'FC', 'NA', 'S+', 'NA', 'NA', 0, 'GR', 1, 1, 0, 3, '', 'FT80', 'FT80'),
  ('OR', 'Orçamento', 'FC', 'NA', 'NA', 'NA', 'NA', 0, 'OR', 0, 0, 0, 1, '', 'FT80', 'FT80'),
  ('RE', 'Recibo', 'CL', 'C+', 'NA', 'D+', 'NA', 0, 'RC', 0, 0, 1, 2, '00000001', 'RE80', 'RE80'),
  ('RT', 'Recibo por transferência', 'CL', 'C+', 'NA', 'NA', 'D+', 0, 'RC', 0, 0, 1, 1, '', 'RE80', 'RE80'),
  ('DP', 'Desconto de pronto pagamento', 'CL', 'C+', 'NA', 'NA', 'NA', 0, '@@@', 0, 0, 0, 1, '', 'RE80', 'RE80'),
  ('TB', 'Transferência bancária recebida', 'BA', 'NA', 'NA', 'NA', 'D+', 0, '', 0, 0, 0, 1, '', '', ''),
  ('ENCOM', 'Encomendas', 'EC', 'NA', 'NA', 'NA', 'NA', 0, 'NE', 0, 0, 0, 1, '00000002', 'EC80', 'EC80');
-- The types a user may move; a user without rows may move them all
create table TabTipoMovUtilizador (NumRegisto int identity primary key, Tipo Texto, Util Texto);
insert into TabTipoMovUtilizador (Tipo, Util) values ('FT', '05'), ('FS', '05'), ('FR', '05'), ('NC', '05'), ('RE', '05'), ('DP', '05'),
  ('ENCOM', '05');
create table TabTipoMovSeriesAT (NumRegisto int identity primary key, Tipo Texto, Ano Texto, Serie Texto, CodigoValidacao Texto);

-- Clients. Diversos '1': the final consumer (ParamGeral.CliDiversos); PrecoStock: the price list (Produtos.PrecoVendaN);
-- Template 1: a model for new clients.
create table Clientes (NumRegisto int identity primary key, Codigo Texto, Descricao Texto, Situacao Texto, Grupo Texto, Familia Texto,
  SubFamilia Texto, Diversos varchar(1) default '0', Deferencia Texto, Morada Texto, Local Texto, CodPost Texto, Rua Texto,
  Policia Texto, Distrito Texto, Pais Texto, Contribuinte Texto, Telefone Texto, Telemovel Texto, Fax Texto, Email Texto, Site Texto,
  Contacto Texto, PrecoStock Texto, Vendedor Texto, Vendedores Texto, CliVendedor Inteiro, Cobrador Texto, PagaComo Texto,
  LimiteCredito Valor, CondPag Valor, Desconto1 Valor, Desconto2 Valor, Desconto3 Valor, DescontoPP Valor,
  DescontoFinanceiroPerc Valor, TaxaAgravamento Valor, DescontoTabelado Texto, TipoCli Texto, Observa Memo, Utilizador Texto,
  DataSys Texto, ConfPassa Inteiro, CriadoPeloUtilizador Texto, ClienteIRS Inteiro, Impostos Texto, RecebePorEMail Inteiro,
  RecebePorEMailPDF Inteiro, DescricaoOutra Texto, Template Inteiro, TemplateDescricao Texto, DataCriacao Texto, DataNascimento Texto,
  AutoFacturacao Inteiro, SujeitoPassivo Inteiro, TipoRetencao Texto, MotivoRetencao Texto, IVACaixa Inteiro, RGPD Inteiro,
  FitoFarma_NAplicador Texto, FitoFarma_DataValidade Texto, DecTotalGeral Inteiro, ArreTotalGeral Inteiro);
insert into Clientes (Codigo, Descricao, Situacao, Grupo, Familia, SubFamilia, Diversos, Morada, Local, CodPost, Contribuinte, Telefone,
  Email, Contacto, Pais, Vendedor, Cobrador, PagaComo, PrecoStock, LimiteCredito, CondPag, Desconto1, DescontoPP, SujeitoPassivo,
  Template, TemplateDescricao, DataCriacao) values
  ('0', 'Consumidor Final', '0', 'PAR', 'BJ', 'CF', '1', '', '', '', '999999990', '', '', '', 'PT', '01', '01', 'NU', '1', 0, 0, 0, 0, 0,
    0, '', '2020-01-02'),
  ('1', 'Restaurante O Lagar, Lda.', '0', 'HOR', 'EV', 'RES', '0', 'Largo do Rossio, 3', 'Évora', '7000-590', '508412617',
    '266 700 120', 'olagar@mail.pt', 'António Lopes', 'PT', '05', '05', 'TR', '2', 2500, 30, 5, 2, 1, 0, '', '2021-03-15'),
  ('2', 'Mercearia Central de Beja, Unipessoal Lda.', '0', 'RET', 'BJ', 'MER', '0', 'Rua de Mértola, 112', 'Beja', '7800-475',
    '513607285', '284 322 410', 'mcbeja@mail.pt', 'Luísa Guerreiro', 'PT', '05', '05', 'NU', '1', 1000, 30, 0, 2, 1, 0, '', '2022-06-01'),
  ('3', 'Manuel Joaquim Fernandes', '0', 'PAR', 'BJ', 'CF', '0', 'Monte da Várzea', 'Serpa', '7830-301', '218745303', '962 114 580',
    '', '', 'PT', '01', '01', 'NU', '1', 0, 0, 0, 0, 0, 0, '', '2023-01-20'),
  ('4', 'Café Avenida - Rui Batista', '1', 'HOR', 'BJ', 'CAF', '0', 'Avenida da República, 8', 'Moura', '7860-201', '196325412',
    '285 251 090', '', 'Rui Batista', 'PT', '01', '01', 'NU', '2', 500, 30, 0, 0, 1, 0, '', '2021-09-09'),
  ('MOD1', 'Modelo de cliente de restauração', '0', 'HOR', 'BJ', 'RES', '0', '', '', '', '', '', '', '', 'PT', '01', '01', 'TR', '2',
    1000, 30, 5, 2, 1, 1, 'Modelo - Restauração', '2020-01-02');
-- Other addresses of a client: TipoMorada 'N' billing, 'T' unloading
create table ClientesMoradas (NumRegisto int identity primary key, Cliente Texto, Codigo Texto, TipoMorada Texto, Descricao Texto,
  Deferencia Texto, Morada Texto, Local Texto, CodPost Texto, Rua Texto, Policia Texto, Telefone Texto, Fax Texto, Telemovel Texto,
  Latitude Texto, Longitude Texto, Altitude Texto, Observa Memo, Utilizador Texto, DataSys Texto);
insert into ClientesMoradas (Cliente, Codigo, TipoMorada, Descricao, Morada, Local, CodPost, Rua, Policia, Telefone) values
  ('1', '01', 'T', 'Restaurante O Lagar - armazém', 'Rua do Raimundo, 21', 'Évora', '7000-661', 'Rua do Raimundo', '21', '266 700 121');

-- Products: prices without VAT (PrecoVenda1 resale, 2 hotels and restaurants, 3 recommended retail), VAT table IvaTabVenda
create table Produtos (NumRegisto int identity primary key, Codigo Texto, Descricao Texto, DescricaoAgeMar Texto, Observa Memo,
  Situacao varchar(255) default '0', Grupo Texto, Familia Texto, SubFamilia Texto, UnidadeVenda Texto, IvaTabVenda Texto,
  IvaTaxaVenda Valor, PrecoVenda1 Valor, PrecoVenda2 Valor, PrecoVenda3 Valor, PrecoVenda4 Valor, PrecoVenda5 Valor, PrecoVenda6 Valor,
  PrecoVenda7 Valor, PrecoVendaArm Valor, PrecoVendaArmPVP Valor, PrecoVendaArmPVPMax Valor, PMC Valor, UPCompra Valor,
  Servico varchar(1) default '0', Portes varchar(1) default '0', Cubicagem varchar(1) default '0', Referencia Texto, CodigoBarras Texto,
  OutUnidades Texto, Lote Inteiro, FormulaLote Inteiro, QtyConverteEtiquetas Valor, FitoFarmaceutico Inteiro, SAFT_SerialNumber Texto,
  Diversos Inteiro, Medic Inteiro, Tabaco Inteiro, ControloMVO Inteiro, ControloGDM Inteiro, DispositivoMedic Inteiro, Foto varbinary);
insert into Produtos (Codigo, Descricao, Grupo, Familia, SubFamilia, UnidadeVenda, IvaTabVenda, IvaTaxaVenda, PrecoVenda1, PrecoVenda2,
  PrecoVenda3, PMC, CodigoBarras, OutUnidades, Observa) values
  ('AZ001', 'Azeite Virgem Extra Alentejo 750 ml', 'ALI', 'MER', 'AZE', 'UN', 'RED', 6, 6.90, 6.90, 8.49, 4.85, '5607123000013', 'CX6',
    'Azeite do Alentejo, acidez inferior a 0,5%'),
  ('AZ002', 'Azeite Virgem Extra 5 L', 'ALI', 'MER', 'AZE', 'UN', 'RED', 6, 32.50, 32.50, 39.90, 23.10, '5607123000020', '', ''),
  ('AR001', 'Arroz Carolino 1 kg', 'ALI', 'MER', 'ARR', 'UN', 'RED', 6, 1.35, 1.35, 1.69, 0.92, '5607123000037', 'CX12', ''),
  ('MA001', 'Esparguete 500 g', 'ALI', 'MER', 'ARR', 'UN', 'RED', 6, 0.89, 0.89, 1.15, 0.58, '5607123000044', 'CX12', ''),
  ('CO001', 'Atum em Azeite 120 g', 'ALI', 'MER', 'CON', 'UN', 'RED', 6, 1.59, 1.59, 1.99, 1.05, '5607123000051', 'CX12', ''),
  ('QU001', 'Queijo Serpa DOP', 'ALI', 'LAC', 'QUE', 'KG', 'RED', 6, 24.90, 24.90, 29.90, 17.40, '5607123000068', '',
    'Queijo de ovelha curado, peças de cerca de 1 kg'),
  ('LE001', 'Leite UHT Meio-Gordo 1 L', 'ALI', 'LAC', 'LEI', 'UN', 'RED', 6, 0.79, 0.79, 0.99, 0.61, '5607123000075', 'CX12', ''),
  ('EN001', 'Chouriço de Porco Preto', 'ALI', 'CHA', 'ENC', 'KG', 'RED', 6, 15.80, 15.80, 19.90, 11.20, '5607123000082', '', ''),
  ('VI001', 'Vinho Tinto Alentejano 75 cl', 'BEB', 'VIN', 'VTI', 'UN', 'INT', 13, 4.20, 4.20, 5.49, 2.80, '5607123000099', 'CX6', ''),
  ('AG001', 'Água Mineral Natural 1,5 L', 'BEB', 'AGS', 'AGU', 'UN', 'RED', 6, 0.35, 0.35, 0.45, 0.21, '5607123000105', 'CX6', ''),
  ('SU001', 'Sumo de Laranja 1 L', 'BEB', 'AGS', 'SUM', 'UN', 'NOR', 23, 1.45, 1.45, 1.89, 0.98, '5607123000112', 'CX6', ''),
  ('CE001', 'Cerveja 33 cl (pack de 6)', 'BEB', 'CER', 'CER', 'UN', 'NOR', 23, 3.90, 3.90, 4.79, 2.65, '5607123000129', '', ''),
  ('DIV', 'Artigo diverso', 'DIV', 'DIV', '', 'UN', 'NOR', 23, 0, 0, 0, 0, '', '', 'Artigo de descrição livre');
update Produtos set Diversos = 1 where Codigo = 'DIV';
-- A photo (a plain olive-green square) for the olive oil
update Produtos set Foto = X'89504E470D0A1A0A0000000D4948445200000020000000200802000000FC18EDA30000002A4944415478DA63C8EE53A6296218B560D482510B462D18B560D482510B462D18B560D482510B868A0500BFC7703DFE784F5A0000000049454E44AE426082'
  where Codigo = 'AZ001';
-- Stock per warehouse
create table ProdutosExistencias (NumRegisto int identity primary key, Codigo Texto, Armazem Texto, Localizacao Texto, Lote Texto,
  Estacao Texto, Sexo Texto, Referencia Texto, Modelo Texto, Cor Texto, Tamanho Texto, Comprimento Texto, Fornece Texto,
  QuantExiste Valor);
insert into ProdutosExistencias (Codigo, Armazem, Localizacao, QuantExiste) values
  ('AZ001', '01', 'A1', 240), ('AZ001', '02', 'E1', 96), ('AZ002', '01', 'A1', 60), ('AZ002', '02', 'E1', 20),
  ('AR001', '01', 'A2', 800), ('AR001', '02', 'E2', 300), ('MA001', '01', 'A2', 600), ('MA001', '02', 'E2', 240),
  ('CO001', '01', 'A3', 960), ('CO001', '02', 'E3', 480), ('QU001', '01', 'F1', 35.5), ('QU001', '02', 'F1', 12),
  ('LE001', '01', 'B1', 1200), ('LE001', '02', 'E4', 600), ('EN001', '01', 'F2', 42.3), ('EN001', '02', 'F1', 15),
  ('VI001', '01', 'C1', 480), ('VI001', '02', 'E5', 180), ('AG001', '01', 'C2', 1500), ('AG001', '02', 'E6', 720),
  ('SU001', '01', 'C2', 360), ('SU001', '02', 'E6', 120), ('CE001', '01', 'C3', 200), ('CE001', '02', 'E6', 80);
-- Discounts by quantity band
create table TabDescProQuant (NumRegisto int identity primary key, Produto Texto, QuantIni Valor, QuantFim Valor, PerDesc1 Valor,
  PerDesc2 Valor, PerDesc3 Valor);
insert into TabDescProQuant (Produto, QuantIni, QuantFim, PerDesc1) values ('AR001', 100, 499, 2), ('AR001', 500, 999999, 4);

-- Client documents. Dates count back from today, so that this month's and the last 30 days' lists hold some. -------------
-- Client 2: FT 1 (460.75) settled by NC 1 (14.63) and RE 1 (446.12); FT 3 (147.26) open. Client 1: FT 2 (349.54) open.
-- FS 1 and FR 1 were paid on issue. Valor: goods before discounts; ValorN/DescontoN/ValIvaN per VAT table (TabIvaN);
-- TotalDoc = Valor - Desconto - DescontoFinanceiro + Iva - ValorIRS. ValorAtribuido: what receipts and credits have settled.
set @FT1 = dateadd(day, -40, current_date);
set @FT2 = dateadd(day, -25, current_date);
set @NC1 = dateadd(day, -20, current_date);
set @RE1 = dateadd(day, -15, current_date);
set @FS1 = dateadd(day, -10, current_date);
set @FR1 = dateadd(day, -5, current_date);
set @FT3 = current_date;
set @EC1 = dateadd(day, -3, current_date);
set @EC2 = dateadd(day, -1, current_date);

create table MovCliente (NumRegisto int identity primary key, Tipo Texto, Numero Texto, Ano Texto, Data date, DataSys timestamp,
  DataVenc date, Codigo Texto, Descricao Texto, Deferencia Texto, Morada Texto, Local Texto, CodPostal Texto, Contribuinte Texto,
  Pais Texto, Entregou Valor, Matricula Texto, Vendedor Texto, CondPag Valor,
  TabIva1 Texto, TabIva2 Texto, TabIva3 Texto, TabIva4 Texto, TabIva5 Texto, TabIva6 Texto,
  TabIva1MotivoIse Texto, TabIva2MotivoIse Texto, TabIva3MotivoIse Texto, TabIva4MotivoIse Texto, TabIva5MotivoIse Texto,
  TabIva6MotivoIse Texto, TaxIva1 Valor, TaxIva2 Valor, TaxIva3 Valor, TaxIva4 Valor, TaxIva5 Valor, TaxIva6 Valor,
  Valor1 Valor, Valor2 Valor, Valor3 Valor, Valor4 Valor, Valor5 Valor, Valor6 Valor,
  Desconto1 Valor, Desconto2 Valor, Desconto3 Valor, Desconto4 Valor, Desconto5 Valor, Desconto6 Valor,
  ValIva1 Valor, ValIva2 Valor, ValIva3 Valor, ValIva4 Valor, ValIva5 Valor, ValIva6 Valor,
  Valor Valor, Desconto Valor, Iva Valor, TotalDoc Valor, ValorIRS Valor, DescontoFinanceiro Valor, ValorAtribuido Valor,
  Atribuicoes Memo, Afecta Texto, Estado Texto, Modulo Texto, TipoMovClassifica Texto, Utilizador Texto, Armazem Texto,
  PagaComo Texto, Expedicao Texto, Carga Texto, Descarga Texto, Observa Memo, NotaCertificacao Texto, ATDoccodeID Texto,
  ATCUD Texto, QRCode Memo, NumDocAT Texto, ReferenciaMB Texto);
-- Cancelled documents (Estado 'A') kept apart
create table log_movcliente as select * from MovCliente with no data;
insert into MovCliente (Tipo, Numero, Data, DataVenc, Codigo, Descricao, Contribuinte,
  TabIva1, TaxIva1, Valor1, Desconto1, ValIva1, TabIva2, TaxIva2, Valor2, Desconto2, ValIva2, TabIva3, TaxIva3, Valor3, Desconto3, ValIva3,
  Valor, Desconto, Iva, TotalDoc, ValorAtribuido, Afecta, Modulo, Utilizador, PagaComo, Entregou, TipoMovClassifica, Vendedor) values
  ('FT', '00000001', @FT1, dateadd(day, 30, @FT1), '2', 'Mercearia Central de Beja, Unipessoal Lda.', '513607285',
    'RED', 6, 233.10, 0.00, 13.99, 'INT', 13, 151.20, 0.00, 19.66, 'NOR', 23, 34.80, 0.00, 8.00, 419.10, 0.00, 41.65, 460.75, 460.75, 'D+', 'FC', '05', '', 0, 'FT', '05'),
  ('FT', '00000002', @FT2, dateadd(day, 30, @FT2), '1', 'Restaurante O Lagar, Lda.', '508412617',
    'RED', 6, 239.65, 11.98, 13.66, 'INT', 13, 100.80, 5.04, 12.45, '', 0, 0, 0, 0, 340.45, 17.02, 26.11, 349.54, 0, 'D+', 'FC', '05', '', 0, 'FT', '05'),
  ('FS', '00000001', @FS1, null, '0', 'Consumidor Final', '999999990',
    'RED', 6, 6.84, 0.00, 0.41, 'NOR', 23, 3.90, 0.00, 0.90, '', 0, 0, 0, 0, 10.74, 0.00, 1.31, 12.05, 0, 'NA', 'FC', '01', 'NU', 12.05, 'FS', '01'),
  ('NC', '00000001', @NC1, null, '2', 'Mercearia Central de Beja, Unipessoal Lda.', '513607285',
    'RED', 6, 13.80, 0.00, 0.83, '', 0, 0, 0, 0, '', 0, 0, 0, 0, 13.80, 0.00, 0.83, 14.63, 14.63, 'C+', 'FC', '05', '', 0, 'NC', '05'),
  ('FT', '00000003', @FT3, dateadd(day, 30, @FT3), '2', 'Mercearia Central de Beja, Unipessoal Lda.', '513607285',
    'RED', 6, 138.92, 0.00, 8.34, '', 0, 0, 0, 0, '', 0, 0, 0, 0, 138.92, 0.00, 8.34, 147.26, 0, 'D+', 'FC', '01', '', 0, 'FT', '01'),
  ('FR', '00000001', @FR1, null, '3', 'Manuel Joaquim Fernandes', '218745303',
    'RED', 6, 29.88, 0.00, 1.79, 'INT', 13, 25.20, 0.00, 3.28, '', 0, 0, 0, 0, 55.08, 0.00, 5.07, 60.15, 0, 'NA', 'FC', '01', 'MB', 60.15, 'FR', '01');
insert into MovCliente (Tipo, Numero, Data, Codigo, Descricao, Contribuinte, Valor, TotalDoc, ValorAtribuido, Atribuicoes, Afecta,
  Modulo, Utilizador, PagaComo, Entregou, TipoMovClassifica, Vendedor) values
  ('RE', '00000001', @RE1, '2', 'Mercearia Central de Beja, Unipessoal Lda.', '513607285', 446.12, 446.12, 446.12, 'FT 00000001',
    'C+', 'CL', '05', 'CH', 446.12, 'RC', '05');
update MovCliente set Ano = cast(year(Data) as varchar(4)), DataSys = dateadd(minute, 540 + 47 * NumRegisto, cast(Data as timestamp)),
  Estado = 'N', Armazem = '01';
update MovCliente set (Morada, Local, CodPostal, Pais, CondPag) =
  (select Morada, Local, CodPost, Pais, CondPag from Clientes where Clientes.Codigo = MovCliente.Codigo);

-- Product lines: of issued documents (Fechado 'S'), and of the document user 01 has open for client 3 (Fechado 'N', no
-- number yet). ValorIliq: quantity x price; TotalDesconto: the line's discount; ValorIva on ValorIliq - TotalDesconto.
create table MovProduto (NumRegisto int identity primary key, Tipo Texto, Numero Texto, Ano Texto, Data date, DataSys timestamp,
  Identifica Texto, Codigo Texto, Descricao Texto, Terceiro Texto, CliFor Texto, Fechado Texto, Utilizador Texto, Armazem Texto,
  Localizacao Texto, Lote Texto, DataFabrico Texto, DataValidade Texto, Estacao Texto, Sexo Texto, Referencia Texto, Modelo Texto,
  Cor Texto, Tamanho Texto, Comprimento Texto, Fornece Texto, QuantNormal Valor, Unidade Texto, OutUniCod Texto, OutUniQuant Valor,
  Preco Valor, PrecoAplicado Valor, PVPAplicado Valor, DescontoPer1 Valor, DescontoPer2 Valor, DescontoPer3 Valor,
  TotalDesconto Valor, IvaTabela Texto, IvaTaxa Valor, ValorIliq Valor, ValorIva Valor, TaxaIRS Valor, IncidIRS Valor,
  ValorIRS Valor, Vendedor Texto, ObsLinha Memo, GuiaRef Texto, TipoGuia Texto, NumGuia Texto, DataGuia Texto,
  DataDisposicao Texto, ChaveDevolucao Texto, Ordem_EDI Inteiro, SelecFecha Inteiro, Bonus Inteiro, Promocao Texto, Estado Texto,
  Aplic Texto, AfectaSTK Texto, AfectaCli Texto, UPCusto Valor, UPCompra Valor, QuantCubicagem Valor, Cubicagem1 Valor,
  Cubicagem2 Valor, Cubicagem3 Valor, Paletes Valor, Pecas Valor);
insert into MovProduto (Tipo, Numero, Data, Identifica, Codigo, Descricao, Terceiro, Utilizador, Vendedor, QuantNormal, Unidade,
  Preco, PrecoAplicado, DescontoPer1, TotalDesconto, IvaTabela, IvaTaxa, ValorIliq, ValorIva, AfectaSTK, AfectaCli) values
  ('FT', '00000001', @FT1, 'FT00000001.1', 'AZ001', 'Azeite Virgem Extra Alentejo 750 ml', '2', '05', '05', 24, 'UN', 6.90, 6.90, 0, 0.00, 'RED', 6, 165.60, 9.94, 'S+', 'D+'),
  ('FT', '00000001', @FT1, 'FT00000001.2', 'AR001', 'Arroz Carolino 1 kg', '2', '05', '05', 50, 'UN', 1.35, 1.35, 0, 0.00, 'RED', 6, 67.50, 4.05, 'S+', 'D+'),
  ('FT', '00000001', @FT1, 'FT00000001.3', 'VI001', 'Vinho Tinto Alentejano 75 cl', '2', '05', '05', 36, 'UN', 4.20, 4.20, 0, 0.00, 'INT', 13, 151.20, 19.66, 'S+', 'D+'),
  ('FT', '00000001', @FT1, 'FT00000001.4', 'SU001', 'Sumo de Laranja 1 L', '2', '05', '05', 24, 'UN', 1.45, 1.45, 0, 0.00, 'NOR', 23, 34.80, 8.00, 'S+', 'D+'),
  ('FT', '00000002', @FT2, 'FT00000002.1', 'AZ002', 'Azeite Virgem Extra 5 L', '1', '05', '05', 4, 'UN', 32.50, 32.50, 5, 6.50, 'RED', 6, 130.00, 7.41, 'S+', 'D+'),
  ('FT', '00000002', @FT2, 'FT00000002.2', 'QU001', 'Queijo Serpa DOP', '1', '05', '05', 2.5, 'KG', 24.90, 24.90, 5, 3.11, 'RED', 6, 62.25, 3.55, 'S+', 'D+'),
  ('FT', '00000002', @FT2, 'FT00000002.3', 'EN001', 'Chouriço de Porco Preto', '1', '05', '05', 3, 'KG', 15.80, 15.80, 5, 2.37, 'RED', 6, 47.40, 2.70, 'S+', 'D+'),
  ('FT', '00000002', @FT2, 'FT00000002.4', 'VI001', 'Vinho Tinto Alentejano 75 cl', '1', '05', '05', 24, 'UN', 4.20, 4.20, 5, 5.04, 'INT', 13, 100.80, 12.45, 'S+', 'D+'),
  ('FS', '00000001', @FS1, 'FS00000001.1', 'LE001', 'Leite UHT Meio-Gordo 1 L', '0', '01', '01', 6, 'UN', 0.79, 0.79, 0, 0.00, 'RED', 6, 4.74, 0.28, 'S+', 'NA'),
  ('FS', '00000001', @FS1, 'FS00000001.2', 'AG001', 'Água Mineral Natural 1,5 L', '0', '01', '01', 6, 'UN', 0.35, 0.35, 0, 0.00, 'RED', 6, 2.10, 0.13, 'S+', 'NA'),
  ('FS', '00000001', @FS1, 'FS00000001.3', 'CE001', 'Cerveja 33 cl (pack de 6)', '0', '01', '01', 1, 'UN', 3.90, 3.90, 0, 0.00, 'NOR', 23, 3.90, 0.90, 'S+', 'NA'),
  ('NC', '00000001', @NC1, 'NC00000001.1', 'AZ001', 'Azeite Virgem Extra Alentejo 750 ml', '2', '05', '05', 2, 'UN', 6.90, 6.90, 0, 0.00, 'RED', 6, 13.80, 0.83, 'S-', 'C+'),
  ('FT', '00000003', @FT3, 'FT00000003.1', 'AR001', 'Arroz Carolino 1 kg', '2', '01', '01', 20, 'UN', 1.35, 1.35, 0, 0.00, 'RED', 6, 27.00, 1.62, 'S+', 'D+'),
  ('FT', '00000003', @FT3, 'FT00000003.2', 'MA001', 'Esparguete 500 g', '2', '01', '01', 40, 'UN', 0.89, 0.89, 0, 0.00, 'RED', 6, 35.60, 2.14, 'S+', 'D+'),
  ('FT', '00000003', @FT3, 'FT00000003.3', 'CO001', 'Atum em Azeite 120 g', '2', '01', '01', 48, 'UN', 1.59, 1.59, 0, 0.00, 'RED', 6, 76.32, 4.58, 'S+', 'D+'),
  ('FR', '00000001', @FR1, 'FR00000001.1', 'QU001', 'Queijo Serpa DOP', '3', '01', '01', 1.2, 'KG', 24.90, 24.90, 0, 0.00, 'RED', 6, 29.88, 1.79, 'S+', 'NA'),
  ('FR', '00000001', @FR1, 'FR00000001.2', 'VI001', 'Vinho Tinto Alentejano 75 cl', '3', '01', '01', 6, 'UN', 4.20, 4.20, 0, 0.00, 'INT', 13, 25.20, 3.28, 'S+', 'NA');
update MovProduto set Ano = cast(year(Data) as varchar(4)), CliFor = 'C', Fechado = 'S', Estado = 'N', Aplic = 'FC', Armazem = '01',
  SelecFecha = 1, DataSys = (select DataSys from MovCliente m where m.Tipo = MovProduto.Tipo and m.Numero = MovProduto.Numero);
insert into MovProduto (Tipo, Numero, Ano, Data, DataSys, Identifica, Codigo, Descricao, Terceiro, CliFor, Fechado, Utilizador,
  Armazem, Vendedor, QuantNormal, Unidade, Preco, PrecoAplicado, IvaTabela, IvaTaxa, ValorIliq, ValorIva, SelecFecha, Estado, Aplic,
  AfectaSTK, AfectaCli) values
  ('FT', '', cast(year(@EC2) as varchar(4)), @EC2, cast(@EC2 as timestamp), 'FT.01.3.1', 'AZ001', 'Azeite Virgem Extra Alentejo 750 ml',
    '3', 'C', 'N', '01', '01', '01', 6, 'UN', 6.90, 6.90, 'RED', 6, 41.40, 2.48, 1, 'N', 'FC', 'S+', 'D+'),
  ('FT', '', cast(year(@EC2) as varchar(4)), @EC2, cast(@EC2 as timestamp), 'FT.01.3.2', 'EN001', 'Chouriço de Porco Preto',
    '3', 'C', 'N', '01', '01', '01', 2, 'KG', 15.80, 15.80, 'RED', 6, 31.60, 1.90, 1, 'N', 'FC', 'S+', 'D+');
create table MovProdutoOutrosDados (NumRegisto int identity primary key, IdentificaMP Texto, SAFT_SerialNumber Texto);
-- Other taxes per line and per document (none in this company's data)
create table ImpostosMovProduto (NumRegisto int identity primary key, Tipo Texto, Numero Texto, Ano Texto, Identifica Texto,
  Imposto Valor, TabIva Texto, ValorIVA Valor);
create table ImpDocImpostosMovProduto (NumRegisto int identity primary key, Tipo Texto, Numero Texto, Ano Texto, Identifica Texto,
  StringImprime Memo);
create table ImpostosMovTerceiro (NumRegisto int identity primary key, Tipo Texto, Numero Texto, Ano Texto, Imposto Valor,
  IncidIVA1 Valor, IncidIVA2 Valor, IncidIVA3 Valor, IncidIVA4 Valor, IncidIVA5 Valor, IncidIVA6 Valor);

-- Payments taken (cash, card, cheque) by the documents that move the cash
create table MovCaixa (NumRegisto int identity primary key, Tipo Texto, Numero Texto, Ano Texto, Data date, Utilizador Texto,
  Armazem Texto, Caixa Texto, PagaComo Texto, ValorTotal Valor);
insert into MovCaixa (Tipo, Numero, Data, Utilizador, PagaComo, ValorTotal) values
  ('FS', '00000001', @FS1, '01', 'NU', 12.05), ('FR', '00000001', @FR1, '01', 'MB', 60.15), ('RE', '00000001', @RE1, '05', 'CH', 446.12);
update MovCaixa set Ano = cast(year(Data) as varchar(4)), Armazem = '01', Caixa = '01';

-- What a document (Tipo, Numero, Ano: a receipt or a credit) settled of another (TipoDoc, NumeroDoc, AnoDoc)
create table AtribuicoesCli (NumRegisto int identity primary key, Tipo Texto, Numero Texto, Ano Texto, TipoDoc Texto,
  NumeroDoc Texto, AnoDoc Texto, Valor Valor);
insert into AtribuicoesCli (Tipo, Numero, Ano, TipoDoc, NumeroDoc, AnoDoc, Valor) values
  ('RE', '00000001', cast(year(@RE1) as varchar(4)), 'FT', '00000001', cast(year(@FT1) as varchar(4)), 446.12),
  ('NC', '00000001', cast(year(@NC1) as varchar(4)), 'FT', '00000001', cast(year(@FT1) as varchar(4)), 14.63);
-- Cash-basis VAT settled by a document: the VAT of the settled documents whose type is cash-basis (IvaCaixa), in
-- proportion to the amount settled (a view compares no text with '', which H2 refuses in a view once it ignores case)
create view V_AtribuiIvaCaixa_Resumo as
select a.Tipo as Tipo0, a.Numero as Num0, a.Ano as Ano0, s.TabIva, s.TaxIva,
  round(sum(s.Incidencia * a.Valor / m.TotalDoc), 2) as Incidencia, round(sum(s.ValIva * a.Valor / m.TotalDoc), 2) as Montante
from AtribuicoesCli a
  inner join MovCliente m on m.Tipo = a.TipoDoc and m.Numero = a.NumeroDoc and m.Ano = a.AnoDoc and m.TotalDoc <> 0
  inner join TabTipoMov t on t.Codigo = m.Tipo and t.IvaCaixa = 1
  inner join (select Tipo, Numero, Ano, TabIva1 as TabIva, TaxIva1 as TaxIva, Valor1 - Desconto1 as Incidencia, ValIva1 as ValIva
      from MovCliente
    union all select Tipo, Numero, Ano, TabIva2, TaxIva2, Valor2 - Desconto2, ValIva2 from MovCliente
    union all select Tipo, Numero, Ano, TabIva3, TaxIva3, Valor3 - Desconto3, ValIva3 from MovCliente
    union all select Tipo, Numero, Ano, TabIva4, TaxIva4, Valor4 - Desconto4, ValIva4 from MovCliente
    union all select Tipo, Numero, Ano, TabIva5, TaxIva5, Valor5 - Desconto5, ValIva5 from MovCliente
    union all select Tipo, Numero, Ano, TabIva6, TaxIva6, Valor6 - Desconto6, ValIva6 from MovCliente) s
    on s.Tipo = m.Tipo and s.Numero = m.Numero and s.Ano = m.Ano and Length(s.TabIva) > 0
group by a.Tipo, a.Numero, a.Ano, s.TabIva, s.TaxIva;

-- Transport data of a document (dates and times as text)
create table DadosTransporte (NumRegisto int identity primary key, Tipo Texto, Numero Texto, Ano Texto, Terceiro Texto, CliFor Texto,
  ModoExpedicao Texto, Data_Inicio Texto, Hora_Inicio Texto, Data_Fim Texto, Hora_Fim Texto, Data_Recepcao Texto, Data_Entrega Texto,
  Carga_Armazem Texto, Carga_EntregaID Texto, Carga_ArmazemDescricao Texto, Carga_Localizacao Texto, Carga_CodPostal Texto,
  Carga_Rua Texto, Carga_Policia Texto, Carga_Morada Texto, Carga_Localidade Texto, Carga_Distrito Texto, Carga_Pais Texto,
  Descarga_Armazem Texto, Descarga_EntregaID Texto, Descarga_ArmazemDescricao Texto, Descarga_Localizacao Texto,
  Descarga_CodPostal Texto, Descarga_Rua Texto, Descarga_Policia Texto, Descarga_Morada Texto, Descarga_Localidade Texto,
  Descarga_Distrito Texto, Descarga_Pais Texto);
-- Multibanco references issued for documents (none here)
create table ECU4_EPagamentos_Transactions (NumRegisto int identity primary key, Tipo Texto, Numero Texto, Ano Texto,
  Referencia_MB Texto, Referencia_MB_Validade Texto, Valor Valor);

-- Client orders. CliMovEnc: the order, open while Situacao is ' ' (order 2 of client 2), 'F' once issued (order 1 of
-- client 1); CliMovEncLinhas: its lines. An issued order is a process (MovProcessos, Tipo 'ENCOM', OrigemNumero the order
-- number) with lines (MovProcessosLinhas).
create table CliMovEnc (NumRegisto int identity primary key, NumEnc Texto, CodCliente Texto, Descricao Texto, Deferencia Texto,
  Morada Texto, Local Texto, CodPostal Texto, Contribuinte Texto, DataPedido date, DataPrevista date, Observa Memo, Situacao Texto,
  Utilizador Texto, Armazem Texto, Vendedor Texto, RefInterna Texto, Maquina Texto, NumEncCliente_EDI Texto,
  CodigoFornecedor_EDI Texto, EAN_Facturar_EDI Texto);
insert into CliMovEnc (NumEnc, CodCliente, Descricao, Morada, Local, CodPostal, Contribuinte, DataPedido, DataPrevista, Observa,
  Situacao, Utilizador, Armazem, Vendedor) values
  ('00000001', '1', 'Restaurante O Lagar, Lda.', 'Largo do Rossio, 3', 'Évora', '7000-590', '508412617', @EC1, dateadd(day, 2, @EC1),
    'Entregar na morada de descarga', 'F', '05', '01', '05'),
  ('00000002', '2', 'Mercearia Central de Beja, Unipessoal Lda.', 'Rua de Mértola, 112', 'Beja', '7800-475', '513607285', @EC2,
    dateadd(day, 3, @EC2), '', ' ', '05', '01', '05');
create table CliMovEncLinhas (NumRegisto int identity primary key, NumEnc Texto, CodProduto Texto, DescProduto Texto,
  Quantidade Valor, UnidadeVenda Texto, PrecoVenda Valor, PrecoAplic Valor, PrecoFixo Inteiro, Desc1 Valor, Desc2 Valor, Desc3 Valor,
  IvaTabVenda Texto, Promocao Texto, Armazem Texto, Vendedor Texto, ObsLinha Memo, DataPrevista date, QuantCubicagem Valor,
  Cubicagem1 Valor, Cubicagem2 Valor, Cubicagem3 Valor, QuantConvert Valor, Paletes Valor, Pecas Valor, Estacao Texto, Sexo Texto,
  Referencia Texto, Modelo Texto, Cor Texto, Tamanho Texto, Comprimento Texto, Fornece Texto, ForneceProdDiv Texto);
insert into CliMovEncLinhas (NumEnc, CodProduto, DescProduto, Quantidade, UnidadeVenda, PrecoVenda, PrecoAplic, Desc1, IvaTabVenda,
  Armazem, Vendedor, DataPrevista) values
  ('00000001', 'AZ002', 'Azeite Virgem Extra 5 L', 2, 'UN', 32.50, 32.50, 5, 'RED', '01', '05', dateadd(day, 2, @EC1)),
  ('00000001', 'LE001', 'Leite UHT Meio-Gordo 1 L', 24, 'UN', 0.79, 0.79, 5, 'RED', '01', '05', dateadd(day, 2, @EC1)),
  ('00000002', 'AR001', 'Arroz Carolino 1 kg', 30, 'UN', 1.35, 1.35, 0, 'RED', '01', '05', dateadd(day, 3, @EC2)),
  ('00000002', 'CO001', 'Atum em Azeite 120 g', 24, 'UN', 1.59, 1.59, 0, 'RED', '01', '05', dateadd(day, 3, @EC2)),
  ('00000002', 'AG001', 'Água Mineral Natural 1,5 L', 48, 'UN', 0.35, 0.35, 0, 'RED', '01', '05', dateadd(day, 3, @EC2));
create table MovProcessos (NumRegisto int identity primary key, Tipo Texto, Numero Texto, Ano Texto, Data varchar(10) default '',
  DataSys timestamp, Entidade Texto, Descricao Texto, Deferencia Texto, Morada Texto, Localidade Texto, CodPostal Texto,
  Contribuinte Texto, Pais Texto, OrigemData date, OrigemNumero Texto, Estado Texto, Utilizador Texto, Armazem Texto, Vendedor Texto,
  TabIva1 Texto, TabIva2 Texto, TabIva3 Texto, TabIva4 Texto, TabIva5 Texto, TabIva6 Texto,
  TabIva1MotivoIse Texto, TabIva2MotivoIse Texto, TabIva3MotivoIse Texto, TabIva4MotivoIse Texto, TabIva5MotivoIse Texto,
  TabIva6MotivoIse Texto, TaxIva1 Valor, TaxIva2 Valor, TaxIva3 Valor, TaxIva4 Valor, TaxIva5 Valor, TaxIva6 Valor,
  Valor1 Valor, Valor2 Valor, Valor3 Valor, Valor4 Valor, Valor5 Valor, Valor6 Valor,
  Desconto1 Valor, Desconto2 Valor, Desconto3 Valor, Desconto4 Valor, Desconto5 Valor, Desconto6 Valor,
  ValIva1 Valor, ValIva2 Valor, ValIva3 Valor, ValIva4 Valor, ValIva5 Valor, ValIva6 Valor,
  Valor Valor, Desconto Valor, Iva Valor, TotalDoc Valor, Observa Memo, NotaCertificacao Texto, QRCode Memo, NumDocAT Texto,
  ATCUD Texto, RefInterna Texto, Maquina Texto);
insert into MovProcessos (Tipo, Numero, Ano, Data, DataSys, Entidade, Descricao, Morada, Localidade, CodPostal, Contribuinte, Pais,
  OrigemData, OrigemNumero, Estado, Utilizador, Armazem, Vendedor, TabIva1, TaxIva1, Valor1, Desconto1, ValIva1, Valor, Desconto, Iva,
  TotalDoc, Observa) values
  ('ENCOM', '00000001', cast(year(@EC1) as varchar(4)), cast(@EC1 as varchar(10)), dateadd(minute, 650, cast(@EC1 as timestamp)), '1',
    'Restaurante O Lagar, Lda.', 'Largo do Rossio, 3', 'Évora', '7000-590', '508412617', 'PT', @EC1, '00000001', 'N', '05', '01', '05',
    'RED', 6, 83.96, 4.20, 4.79, 83.96, 4.20, 4.79, 84.55, 'Entregar na morada de descarga');
create table MovProcessosLinhas (NumRegisto int identity primary key, Tipo Texto, Numero Texto, Ano Texto, Identifica Texto,
  Produto Texto, Descricao Texto, Quantidade Valor, Unidade Texto, Preco Valor, DescontoPer1 Valor, DescontoPer2 Valor,
  DescontoPer3 Valor, ValorDesconto Valor, TabIva Texto, TaxaIva Valor, ValorIliquido Valor, ValorIva Valor,
  ImpostoNaoSujeitoIVA Valor, ObsLinha Memo, Armazem Texto);
insert into MovProcessosLinhas (Tipo, Numero, Ano, Identifica, Produto, Descricao, Quantidade, Unidade, Preco, DescontoPer1,
  ValorDesconto, TabIva, TaxaIva, ValorIliquido, ValorIva, Armazem) values
  ('ENCOM', '00000001', cast(year(@EC1) as varchar(4)), 'ENCOM00000001.1', 'AZ002', 'Azeite Virgem Extra 5 L', 2, 'UN', 32.50, 5, 3.25,
    'RED', 6, 65.00, 3.71, '01'),
  ('ENCOM', '00000001', cast(year(@EC1) as varchar(4)), 'ENCOM00000001.2', 'LE001', 'Leite UHT Meio-Gordo 1 L', 24, 'UN', 0.79, 5, 0.95,
    'RED', 6, 18.96, 1.08, '01');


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

-- Listagens (the menu's four reports) ----------------------------------------------------------------------------------
-- The server's printers (WeFatLine_GetPrinters; Defeito 1: the one chosen first) and the jobs a report sent straight to
-- one of them (directToPrinter): the PDF's name and pages, who asked and when.
create table ImpressorasServidor (NumRegisto int identity primary key, Nome Texto, Defeito Inteiro);
insert into ImpressorasServidor (Nome, Defeito) values ('Escritório - HP LaserJet', 1), ('Armazém - Brother', 0);
create table ImpressoesServidor (NumRegisto int identity primary key, Impressora Texto, Documento Texto, Paginas Inteiro,
  Utilizador Texto, DataSys timestamp);

-- Encomendas (client orders) ----------------------------------------------------------------------------------------
-- An exempt rate without a default reason: the reason depends on the sale (e.g. M16 intra-EU, M05 export), so a
-- document with it asks for the reason when closed.
insert into TabIva (Codigo, Descricao, Taxa, Situacao, CompraVenda, IvaPortes, IvaServicos, MotivoIseIva) values
  ('EXP', 'Isento - exportação e intracomunitário', 0, '0', 'V', '0', '0', '');
-- User 05 takes orders: the order screen's buttons (lines, closing) as well as the screen
insert into Acessos (Utilizador, Chave, Form, Caption, Value) values
  ('05', 'WeFatLinefrmEncCli1Encomendas de ClientesfrmEncCli1_butAdicionaProdutos', 'frmEncCli1', 'Adicionar', 1),
  ('05', 'WeFatLinefrmEncCli1Encomendas de ClientesfrmEncCli1_butAlteraProd', 'frmEncCli1', 'Alterar', 1),
  ('05', 'WeFatLinefrmEncCli1Encomendas de ClientesfrmEncCli1_butEliminarProd', 'frmEncCli1', 'Eliminar', 1),
  ('05', 'WeFatLinefrmEncCli1Encomendas de ClientesfrmEncCli1_butEliminarTudo', 'frmEncCli1', 'Eliminar tudo', 1),
  ('05', 'WeFatLinefrmEncCli1Encomendas de ClientesfrmEncCli1_butTrataDoc', 'frmEncCli1', 'Processar', 1);

-- Receipts (Recibos): a receipt's prompt-payment discount is issued as a document of type DP (TabTipoMov.TipoDesconto),
-- and the clients' totals are worked out with 2 decimals, rounded half up (Clientes.DecTotalGeral, ArreTotalGeral), as
-- the PP discount is. A receipt of client 1 that was cancelled 60 days ago (kept in log_movcliente) shows among second copies.
update TabTipoMov set TipoDesconto = 'DP' where Codigo in ('RE', 'RT');
update Clientes set DecTotalGeral = 2, ArreTotalGeral = 1;
insert into log_movcliente (NumRegisto, Tipo, Numero, Ano, Data, DataSys, Codigo, Descricao, Deferencia, Morada, Local, CodPostal,
  Contribuinte, Pais, Vendedor, Valor, Desconto, Iva, TotalDoc, ValorAtribuido, Atribuicoes, Afecta, Estado, Modulo, TipoMovClassifica,
  Utilizador, Armazem, PagaComo, Entregou, Observa)
  select 100, 'RE', '00000002', cast(year(dateadd(day, -60, current_date)) as varchar(4)), dateadd(day, -60, current_date),
    dateadd(day, -60, current_timestamp), Codigo, Descricao, '', Morada, Local, CodPost, Contribuinte, Pais, '05', 100, 0, 0, 100, 0, '',
    'C+', 'A', 'CL', 'RC', '01', '01', 'NU', 100, 'Anulado: emitido por engano'
  from Clientes where Codigo = '1';
update TabTipoMov set Mov_UltNumero = '00000002' where Codigo = 'RE';
-- The transport data that the closing of the issued invoices stored (their second copies print it): loaded at the
-- warehouse, unloaded at the client's address
insert into DadosTransporte (Tipo, Numero, Ano, Terceiro, CliFor, ModoExpedicao, Data_Inicio, Hora_Inicio, Carga_Armazem,
  Carga_ArmazemDescricao, Carga_CodPostal, Carga_Morada, Carga_Localidade, Carga_Distrito, Carga_Pais, Descarga_CodPostal,
  Descarga_Morada, Descarga_Localidade, Descarga_Distrito, Descarga_Pais)
  select m.Tipo, m.Numero, m.Ano, m.Codigo, 'C', 'VP', cast(m.Data as varchar(10)), formatdatetime(m.DataSys, 'HH:mm'), a.Codigo,
    a.Descricao, a.CodPost, a.Morada, a.Local, 'Beja', 'PT', m.CodPostal, m.Morada, m.Local,
    IsNull((select Distrito from TabPostal where Codigo = m.CodPostal), ''), m.Pais
  from MovCliente m inner join Armazens a on a.Codigo = m.Armazem
  where m.Modulo = 'FC' and not exists (select 1 from DadosTransporte d where d.Tipo = m.Tipo and d.Numero = m.Numero and d.Ano = m.Ano);

-- Client invoicing (Faturacao) ----------------------------------------------------------------------------------------

-- An invoice user 01 left open for client 4 before the client was blocked (reopening it is refused)
insert into MovProduto (Tipo, Numero, Ano, Data, DataSys, Identifica, Codigo, Descricao, Terceiro, CliFor, Fechado, Utilizador, Armazem,
  Vendedor, QuantNormal, Unidade, Preco, PrecoAplicado, PVPAplicado, IvaTabela, IvaTaxa, ValorIliq, ValorIva, SelecFecha, Estado, Aplic,
  AfectaSTK, AfectaCli) values
  ('FT', '', cast(year(@FT3) as varchar(4)), @FT3, cast(@FT3 as timestamp), 'FT.01.4.1', 'CE001', 'Cerveja 33 cl (pack de 6)', '4', 'C',
    'N', '01', '01', '01', 10, 'UN', 3.90, 3.90, 2, 'NOR', 23, 39.00, 8.97, 1, 'N', 'FC', 'S+', 'D+');

-- Credit-limit approval requests sent from the closing of a document (Estado 'P' pending)
create table PedidosAutorizacao (NumRegisto int identity primary key, DataSys timestamp, Utilizador Texto, Tipo Texto, Cliente Texto,
  Mensagem Memo, Estado Texto);

-- Simplified invoices are limited to 1.000,00 EUR with VAT; one over it is issued as an invoice and its receipt
-- (this changes the ParamGeral row above)
update ParamGeral set FS_AplicaLimites = 1, FS_LimiteBens = 1000, FS_LimitesComIVA = 1;

-- Faturação extras (imports, discounts, bonuses, transport guides, e-invoice) ------------------------------------------

-- Fuel sold by amount: a product with Especial '1' takes the amount the client pays, VAT included, and the line screens ask
-- the server for the quantity that buys (WeFatLine_FaturaCli1_Calcula_Valor_Combustiveis). Diesel, by the litre, from the
-- central warehouse's tank.
alter table Produtos add Especial varchar(1) default '0';
insert into TabFamPro (Codigo, Descricao) values ('COM', 'Combustíveis');
insert into Produtos (Codigo, Descricao, Grupo, Familia, SubFamilia, UnidadeVenda, IvaTabVenda, IvaTaxaVenda, PrecoVenda1, PrecoVenda2,
  PrecoVenda3, PMC, Especial, Observa) values
  ('GA001', 'Gasóleo rodoviário', 'DIV', 'COM', '', 'LT', 'NOR', 23, 1.350, 1.300, 1.450, 1.120, '1', 'Vendido ao litro, ou pelo valor a pagar');
insert into ProdutosExistencias (Codigo, Armazem, Localizacao, QuantExiste) values ('GA001', '01', 'T1', 8000);

-- Bonuses. TabBonus: whether documents take bonuses at all. TabBonusProdutos, the rules: for every QuantMinima of Produto on a
-- document, Bonus units of ProdutoBonus ('' the same product) free of charge, ComDeducao 'S' at the price less 100%, 'N' at
-- price 0; Cliente '' any client; DataIni, DataFim '' open.
create table TabBonus (NumRegisto int identity primary key, AplicaPercDeduz_Conta Inteiro);
insert into TabBonus (AplicaPercDeduz_Conta) values (1);
create table TabBonusProdutos (NumRegisto int identity primary key, Produto Texto, QuantMinima Valor, ProdutoBonus Texto, Bonus Valor,
  ComDeducao varchar(1) default 'S', Cliente Texto, DataIni Texto, DataFim Texto);
insert into TabBonusProdutos (Produto, QuantMinima, ProdutoBonus, Bonus, ComDeducao) values
  ('AZ001', 12, '', 1, 'S'), ('VI001', 6, 'AG001', 2, 'N');

-- A transport guide (GR 1) of goods sent to client 1 twelve days ago, not invoiced yet: its lines may be imported into an
-- invoice, and closing a sale for client 1 asks user 01 (PedirNumGuia 2: ask first) for the guide it refers to.
-- PropostaGuias: the guide a user asked to be proposed on his next document.
update TabTipoMov set Mov_UltNumero = '00000001' where Codigo = 'GR';
update UtilConfGeral set PedirNumGuia = 2 where Utilizador = '01';
create table PropostaGuias (NumRegisto int identity primary key, Utilizador Texto, Tipo Texto, Numero Texto, Ano Texto);
set @GR1 = dateadd(day, -12, current_date);
insert into MovCliente (Tipo, Numero, Ano, Data, DataSys, Codigo, Descricao, Morada, Local, CodPostal, Contribuinte, Pais, TabIva1, TaxIva1,
  Valor1, Desconto1, ValIva1, Valor, Desconto, Iva, TotalDoc, Afecta, Estado, Modulo, TipoMovClassifica, Utilizador, Armazem, Vendedor,
  NumDocAT)
  select 'GR', '00000001', cast(year(@GR1) as varchar(4)), @GR1, dateadd(hour, 10, cast(@GR1 as timestamp)), Codigo, Descricao, Morada, Local,
    CodPost, Contribuinte, Pais, 'RED', 6, 109.80, 5.49, 6.26, 109.80, 5.49, 6.26, 110.57, 'NA', 'N', 'FC', 'GR', '05', '01', '05',
    'GR ' + cast(year(@GR1) as varchar(4)) + '/1'
  from Clientes where Codigo = '1';
insert into MovProduto (Tipo, Numero, Ano, Data, DataSys, Identifica, Codigo, Descricao, Terceiro, CliFor, Fechado, Utilizador, Armazem,
  Localizacao, Vendedor, QuantNormal, Unidade, Preco, PrecoAplicado, DescontoPer1, TotalDesconto, IvaTabela, IvaTaxa, ValorIliq, ValorIva,
  SelecFecha, Estado, Aplic, AfectaSTK, AfectaCli) values
  ('GR', '00000001', cast(year(@GR1) as varchar(4)), @GR1, dateadd(hour, 10, cast(@GR1 as timestamp)), 'GR00000001.1', 'AZ001',
    'Azeite Virgem Extra Alentejo 750 ml', '1', 'C', 'S', '05', '01', 'A1', '05', 12, 'UN', 6.90, 6.90, 5, 4.14, 'RED', 6, 82.80, 4.72, 1,
    'N', 'FC', 'S+', 'NA'),
  ('GR', '00000001', cast(year(@GR1) as varchar(4)), @GR1, dateadd(hour, 10, cast(@GR1 as timestamp)), 'GR00000001.2', 'AR001',
    'Arroz Carolino 1 kg', '1', 'C', 'S', '05', '01', 'A2', '05', 20, 'UN', 1.35, 1.35, 5, 1.35, 'RED', 6, 27.00, 1.54, 1, 'N', 'FC', 'S+',
    'NA');

-- E-invoices: client 2 receives its documents as e-invoices, under a process (eInvoice_Processos, the data each of its
-- documents carries; Obriga_*: what each document must state) with its attached files (eInvoice_Docs, CHK: sent with
-- the documents); eInvoice_Documentos: the documents sent under each process.
create table eInvoice_Processos (NumRegisto int identity primary key, NumProcesso Texto, Cliente Texto, Descricao Texto, Observa Memo,
  DataInicial Texto, DataFinal Texto, PeriodoFactura Texto, RefAvisoEnvio Texto, NumAvisoRecRef Texto, NumContrato Texto,
  NumCompromisso Texto, NumRequisicao Texto, NumAcordoQuadro Texto, NumCabimento Texto, TermosPagamento Texto, Ref_Encomenda Texto,
  Ref_OrdemVenda Texto, Ref_Fatura Texto, Ref_NotaDebito Texto, Ref_NotaCredito Texto, InfoAdicional_Descricao1 Texto,
  InfoAdicional_Valor1 Texto, InfoAdicional_Descricao2 Texto, InfoAdicional_Valor2 Texto, InfoAdicional_Descricao3 Texto,
  InfoAdicional_Valor3 Texto, InfoAdicional_Descricao4 Texto, InfoAdicional_Valor4 Texto, ObsFixaFAC Texto, ObsFixaND Texto,
  ObsFixaNC Texto, CodigoComprador Texto, LocalEntregaGLN Texto, Recebe_Id Texto, Recebe_Nome Texto, Recebe_RegConserv Texto,
  TipoPaga Texto, TipoPaga_IBAN Texto, TipoPaga_SWIFT Texto, TipoPaga_IDConta Texto, TipoPaga_ContaPrinc Texto,
  TipoPaga_NomeTitCart Texto, TipoPaga_TipoCartao Texto, TipoPaga_NumMandato Texto, TipoPaga_ContaDebitar Texto, RepLegFor_Nome Texto,
  RepLegFor_Contrib Texto, RepLegFor_Morada1 Texto, RepLegFor_Morada2 Texto, RepLegFor_Morada3 Texto, RepLegFor_CodPost Texto,
  RepLegFor_Distrito Texto, RepLegFor_Pais Texto, MontantePrePago Valor, Email Texto, EntidadeEnvio Texto,
  Obriga_NumCompromisso Inteiro, Obriga_Ref_Encomenda Inteiro, AplicaDatas Texto);
insert into eInvoice_Processos (NumProcesso, Cliente, Descricao, TermosPagamento, CodigoComprador, TipoPaga, TipoPaga_IBAN, TipoPaga_SWIFT,
  Email, EntidadeEnvio, Obriga_Ref_Encomenda, ObsFixaFAC) values
  ('MCB-01', '2', 'Fornecimentos de mercearia', 'Pagamento a 30 dias', '513607285', 'IBAN', 'PT50003506510000123456789', 'CGDIPTPL',
    'faturas@mcbeja.pt', '04', 1, 'Fatura emitida ao abrigo do acordo de fornecimento');
create table eInvoice_Docs (NumRegisto int identity primary key, NumProcesso Texto, NomeFicheiro Texto, Ficheiro varbinary, Chave Texto,
  CHK Inteiro);
insert into eInvoice_Docs (NumProcesso, NomeFicheiro, Ficheiro, Chave, CHK) values
  ('MCB-01', 'Acordo de fornecimento.pdf', X'255044462D312E340A25454F460A', '5b0c7e52-6d1f-4a55-9d8e-2f1f0c3a9b17', 1);
create table eInvoice_Documentos (NumRegisto int identity primary key, Tipo Texto, Numero Texto, Ano Texto, NumProcesso Texto,
  DataSys timestamp);

-- Closing an invoice: user 01 may give a final discount on the closing screen (ParaDescGeral); client 1 withholds IRS on
-- the services it buys (Servico '1'), such as SV001.
update UtilConfGeral set ParaDescGeral = '1' where Utilizador = '01';
update Clientes set ClienteIRS = 1, TipoRetencao = 'IRS' where Codigo = '1';
insert into Produtos (Codigo, Descricao, UnidadeVenda, IvaTabVenda, IvaTaxaVenda, PrecoVenda1, PrecoVenda2, PrecoVenda3, Servico, Observa) values
  ('SV001', 'Formação em higiene alimentar (hora)', 'UN', 'NOR', 23, 40, 40, 40, '1', 'Formação HACCP nas instalações do cliente');

-- Documents by e-mail (Correio) ----------------------------------------------------------------------------------------
-- The company's mail server (EMail_SMTPServer, which must be set for the server to send), the types whose PDF goes to a
-- client by e-mail, and client 5, who receives PDFs by e-mail at its address: the print dialog offers to send its
-- invoices and orders.
update ParamGeral set EMail_SMTPServer = 'smtp.dasul.pt';
update TabTipoMov set RecebePorEmailPDF = 1 where Codigo in ('FT', 'ENCOM');
insert into Clientes (Codigo, Descricao, Situacao, Grupo, Familia, SubFamilia, Diversos, Morada, Local, CodPost, Contribuinte, Telefone,
  Email, Contacto, Pais, Vendedor, Cobrador, PagaComo, PrecoStock, LimiteCredito, CondPag, Desconto1, DescontoPP, SujeitoPassivo,
  Template, TemplateDescricao, DataCriacao, RecebePorEMailPDF, DecTotalGeral, ArreTotalGeral) values
  ('5', 'Talho Planície, Lda.', '0', 'RET', 'BJ', 'MER', '0', 'Rua de Mértola, 58', 'Beja', '7800-475', '514273909', '284 321 677',
    'talhoplanicie@mail.pt', 'Paulo Raposo', 'PT', '01', '01', 'NU', '1', 1000, 30, 0, 0, 1, 0, '', '2024-02-12', 1, 2, 1);
