package hdi;

import hdi.edi.fileinfo.FileInfo;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import java.io.File;

/**
 * Relative paths resolve against the process working directory. Claim and EDI samples sit under
 * "../clinsight", while code sets, rules and schemas sit under ".". Creating these File objects
 * does not touch the disk, so a missing file only fails when it is read.
 */
public interface TestFilesLocations {

  String CLAIMS_BASE_DIR = "../clinsight/data_files/claims/in";
  String EDI_277_BASE_DIR = "../clinsight/data_files/277";
  String EDI_278_BASE_DIR = "../clinsight/data_files/278";
  String EDI_271_BASE_DIR = "../clinsight/data_files/271";
  String EDI_834_BASE_DIR = "../clinsight/data_files/834";
  String EDI_810_BASE_DIR = "../clinsight/data_files/810";
  /**
   * Built from CLAIMS_BASE_DIR, so moving that base moves every dependent path.
   */
  File GENERATED_FILES_DIR = new File(CLAIMS_BASE_DIR, "generated");
  File COMPREHENSIVE_TEST_FILES = new File(CLAIMS_BASE_DIR, "comprehensive_test_files");

  // Inst tests
  String EDI_INST_TEST_FILE_NAME = "837I.02012020.090121.dat";
  File EDI_INST_TEST_FILE = new File(COMPREHENSIVE_TEST_FILES, EDI_INST_TEST_FILE_NAME);

  File EDI_INST_COMPREH_FILE = new File(COMPREHENSIVE_TEST_FILES, "inst_comprehensive.dat");
  File EDI_INST_MULTIPLE_NOTES = new File(COMPREHENSIVE_TEST_FILES, "inst_multiple_notes.dat");

  // Prof tests
  String EDI_PROF_TEST_FILE_NAME = "prof_comprehensive.dat";
  File EDI_PROF_TEST_FILE = new File(COMPREHENSIVE_TEST_FILES, EDI_PROF_TEST_FILE_NAME);

  /**
   * Same File object as EDI_PROF_TEST_FILE, not a separate copy.
   */
  File EDI_837P_UT_TEST_FILE = EDI_PROF_TEST_FILE;

  // Dental tests
  String EDI_DENT_TEST_FILE_NAME = "837D-all-fields.dat";
  File EDI_DENT_TEST_FILE = new File(COMPREHENSIVE_TEST_FILES, EDI_DENT_TEST_FILE_NAME);

  // HCFA UB tests
  File HCFA_UB_DIR = new File(CLAIMS_BASE_DIR, "pit_ub_hcfa");
  File HCFA_TEST_FILE = new File(HCFA_UB_DIR, "CCNN-TerminalStatus-HCFA-CCNNC-20190315.txt");

  File INVALID_DIR = new File(CLAIMS_BASE_DIR, "invalid");
  File NOT_EDI_FILE = new File(INVALID_DIR, "not_edi.dat");
  File UNEXPECTED_SEGMENTS_FILE = new File(INVALID_DIR, "unexpected_segments.dat");
  File TOO_MANY_ISSUES_FILE = new File(INVALID_DIR, "837p_too_many_issues.dat");

  File EXAMPLES_835_D = new File(CLAIMS_BASE_DIR, "examples_835_837d");

  // Files with various issues
  File FILES_WITH_ISSUES_DIR = new File(CLAIMS_BASE_DIR, "files_with_issues");
  /**
   * The child name includes a "template" subdirectory.
   */
  File BAD_DIAG_FILE = new File(FILES_WITH_ISSUES_DIR, "template/inst_bad_prin_diag.dat");
  File BAD_PROC_FILE = new File(FILES_WITH_ISSUES_DIR, "template/inst_bad_proc.dat");
  File INST_BAD_PTP_FILE = new File(FILES_WITH_ISSUES_DIR, "inst_ptp.dat");
  File INST_BAD_MUE_FILE = new File(FILES_WITH_ISSUES_DIR, "mue_test.dat");
  File INVALID_QUALIFIER_FILE = new File(FILES_WITH_ISSUES_DIR, "invalid_qualifier_837p.dat");
  File INVALID_SEGNAME_FILE = new File(FILES_WITH_ISSUES_DIR, "837p_invalid_line.dat");

  //multiclaim data
  File EDI_MULTI_CLAIM_DIR = new File(CLAIMS_BASE_DIR, "multiclaim");
  File EDI_MULTI_CLAIM_FILE = new File(EDI_MULTI_CLAIM_DIR, "837p_multiclaim.dat");
  File EDI_MULTI_PAYMENT_FILE = new File(EDI_MULTI_CLAIM_DIR, "835_multi.dat");
  File EDI_MULTI_TRAN_FILE = new File(EDI_MULTI_CLAIM_DIR, "multi_tran.dat");

  // ----------- common X12 examples -----------------------------
  File X12_EXAMPLES_835_837_DIR = new File("../clinsight/data_files/x12examples");

  //profesional
  File EDI_SPEC_EXAMPLES_DIR = new File(CLAIMS_BASE_DIR, "spec_examples");
  File PROF_SPEC_EXAMPLES_DIR = new File(EDI_SPEC_EXAMPLES_DIR, "prof");
  File PROF_SPEC_HOME_INFUSION_FILE = new File(PROF_SPEC_EXAMPLES_DIR, "home-infusion-ndc.dat");
  File PROF_SPEC_COB_FILE = new File(PROF_SPEC_EXAMPLES_DIR, "cob-payera-payerb.dat");
  File PROF_SPEC_COMMERCIAL_FILE = new File(PROF_SPEC_EXAMPLES_DIR, "commercial.dat");
  File PROF_SPEC_RESUB_REPLACEMENT_FILE = new File(PROF_SPEC_EXAMPLES_DIR, "commercial-replacement.dat");
  File PROF_SPEC_AMBULANCE_FILE = new File(PROF_SPEC_EXAMPLES_DIR, "ambulance.dat");

  //payments
  File EDI_835_TEST_FILE = new File(EDI_SPEC_EXAMPLES_DIR, "payment/835.edi");
  File PAYMENT_UT_DIR = new File(CLAIMS_BASE_DIR, "835_ut");
  String EDI_835_UT_TEST_FILE_NAME = "negotiated_discount.dat";
  File EDI_835_UT_TEST_FILE = new File(PAYMENT_UT_DIR, EDI_835_UT_TEST_FILE_NAME);

  File EDI_835_PLB_TEST_FILE = new File(PAYMENT_UT_DIR, "835-plb.dat");

  File EDI_835_DOLLARS_SEPARATE_TEST_FILE = new File(EDI_SPEC_EXAMPLES_DIR, "payment/dollars_data_separate.dat");
  File EDI_835_NOT_COVERED_INPATIENT_TEST_FILE = new File(PAYMENT_UT_DIR, "not_covered_inpatient.edi");

  // -------------------- codesets --------------------
  String CODE_SETS_BASE_DIR = "./data_files/codesets";
  File DIAG_DIR = new File(CODE_SETS_BASE_DIR, "dx");
  File PROVIDER_TAXONOMY_DIR = new File(CODE_SETS_BASE_DIR, "taxonomy");
  File RBCS_DIR = new File(CODE_SETS_BASE_DIR, "rbcs");
  File RBCS_TAXONOMY_FILE = new File(RBCS_DIR, "2021_RBCS_Taxonomy.csv");
  File CARC_RARC_DIR = new File(CODE_SETS_BASE_DIR, "carc_rarc");
  File PROC_DIR = new File(CODE_SETS_BASE_DIR, "proc");
  File CPT_CODE_SET_FILE = new File(PROC_DIR, "cpt/OPTUM_CPT_BASE_COVERAGE_2021_01.TAB");
  File HCPC_CODE_SET_FILE = new File(PROC_DIR, "hcpcs/HCPC2021_04_CONTR_ANWEB.txt");
  File ICD_PCS_CODE_SET_FILE = new File(PROC_DIR, "icdpcs/icd10pcs_order_2021.txt");
  File ICD9_PCS_CODE_SET_FILE = new File(PROC_DIR, "icdpcs/zCMS32_DESC_LONG_SG.txt");
  File UB_DIR = new File(CODE_SETS_BASE_DIR, "UB");
  File NDC_DIR = new File(CODE_SETS_BASE_DIR, "ndc");

  File NDC_PRODUCT_TEST_FILE = new File(NDC_DIR, "ndc_product_test.txt");

  File OCC_CODE_SET_FILE = new File(UB_DIR, "OPTUM_UB04_OCCURRENCE_DATE_CODES_2020_11.txt");
  File OCC_SPAN_CODE_SET_FILE = new File(UB_DIR, "OPTUM_UB04_OCCURRENCE_SPAN_CODES_2020_11.txt");

  // --------------------- proccode rules -----------
  String PROC_RULES_BASE_DIR = "./data_files/codeeditrule";
  File PTP_DIR = new File(PROC_RULES_BASE_DIR, "ptp");
  File PTP_TEST_DIR = new File(PROC_RULES_BASE_DIR, "ptp-test");
  File MUE_DIR = new File(PROC_RULES_BASE_DIR, "mue");
  File AGE_GENDER_DIR = new File(PROC_RULES_BASE_DIR, "age_gender");
  /**
   * Resolved in PTP_TEST_DIR, not PTP_DIR.
   */
  File PTP_FILE = new File(PTP_TEST_DIR, "ccipra-v281r0-f1.csv"); //actually a test ptp file!!!
  File MUE_FILE = new File(MUE_DIR, "MCR_MUE_PractitionerServices_Eff_04-01-2022.csv");
  File AGE_FILE = new File(AGE_GENDER_DIR, "Age_CY22Q1.csv");
  File GENDER_FILE = new File(AGE_GENDER_DIR, "Gender_CY22Q1.csv");

  /**
   * Pointing to X12 schemas
   **/
  File OPEN_EDI_DIR = new File("./schemas");
  /**
   * Pointing to all X12 schemas
   **/
  File OPEN_EDI_ALL_SCHEMAS_DIR = new File("./schemas_all");

  String EDI_FILES_DIR = "./data_files/edi-hipaa";

  // --------------------- ncpdp examples -----------
  File NCPDP_FILES_DIR = new File(CLAIMS_BASE_DIR, "ncpdp");
  File NCPDP_TEST_FILE = new File(NCPDP_FILES_DIR, "b1_ncpdp_test.dat");
  File NCPDP_TELCO_DUR_FILE = new File(NCPDP_FILES_DIR, "b1_telco_durpps.dat");
  File NCPDP_TELCO_COB_FILE = new File(NCPDP_FILES_DIR, "b1_telco_cob.dat");

  /**
   * parsing data file in strict and split mode
   */
  default EdiParsingResults parseEdi(File file) {
    // Strict and split mode are both on. Try-with-resources closes the parser on return and when
    // parse throws. No throws clause is declared, so neither parse() nor close() throws a checked
    // exception.
    try (EdiParser parser = new EdiParser(new FileInfo(file)).isStrictMode(true).isSplitMode(true)) {
      return parser.parse();
    }
  }

  /**
   * parsing data file with the given modes
   */
  default EdiParsingResults parseEdi(File file, boolean isStrictMode, boolean isSplitMode) {
    // Same as the single-argument form, but the caller picks both modes.
    try (EdiParser parser = new EdiParser(new FileInfo(file)).isStrictMode(isStrictMode).isSplitMode(isSplitMode)) {
      return parser.parse();
    }
  }

  /**
   * Defaults to non-fragment mode.
   */
  default EdiParsingResults parseEdi(String ediText) {
    return parseEdi(ediText, false);
  }

  default EdiParsingResults parseEdi(String ediText, boolean isFragmentMode) {
    // Raw text is parsed with strict and split mode off, and uses parseAll instead of parse.
    try (EdiParser parser = new EdiParser(new FileInfo(ediText)).isStrictMode(false).isSplitMode(false).isFragmentMode(isFragmentMode)) {
      return parser.parseAll();
    }
  }

  /**
   * Strict mode is always on here. Only split mode is configurable.
   */
  default void dumpEDI(File file, boolean isSplitMode) {
    try (EdiParser parser = new EdiParser(new FileInfo(file)).isStrictMode(true).isSplitMode(isSplitMode)) {
      EdiParsingResults results = parser.parse();
      // Writes to standard error, not standard output.
      System.err.println(EdiSeg.toFormattedStringWithChildren(results.segs()));
    }
  }


}
