package addWord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs AddWord as its users do, in a child java process, on small files
 * written into a temporary folder, and checks the files it writes.
 */
public class AddUnigramsToArpaboTest {

  /** The old LM: four unigrams, two with backoff weights, and a bigram section.
   */
  private static final String OLD_LM = "\\data\\\nngram 1=4\nngram 2=2\n\n\\1-grams:\n"
    + "-1.0\t</s>\n-99\t<s>\t-0.5\n-0.6\tHELLO\t-0.3\n-0.7\tWORLD\t-0.25\n"
    + "\n\\2-grams:\n-0.3\t<s> HELLO\n-0.2\tHELLO WORLD\n\n\\end\\\n";

  /** The probability total of the unigrams of OLD_LM.
   */
  private static final double OLD_TOTAL = 0.1 + 1e-99 + Math.pow(10, -0.6) + Math.pow(10, -0.7);

  /** The old dictionary, unsorted and not in standard format.
   */
  private static final String OLD_DICT = "WORLD(01) W ER L D\n"
    + "TOMATO(01) T [ wb ] AH M EY T OW [ wb ]\n"
    + "TOMATO(02) T [ wb ] AH M AA T OW [ wb ]\n"
    + "HELLO(01) HH AX L OW\n";

  /** The arguments that name all five files.
   */
  private static final String[] FILES
    = {"-n", "words.txt", "-d", "old.dict", "-D", "new.dict", "-a", "old.arpa", "-A", "new.arpa"};

  /** The folder in which the files are written and the program runs.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Writes the old LM and the old dictionary.
   */
  @Before
  public void writeOldFiles() throws IOException {
    write("old.arpa", OLD_LM);
    write("old.dict", OLD_DICT);
  }

  /** Writes text into the file of that name in the folder.
   */
  private void write(String name, String text) throws IOException {
    Files.writeString(new File(folder.getRoot(), name).toPath(), text);
  }

  /** Reads the file of that name in the folder.
   */
  private String read(String name) throws IOException {
    return Files.readString(new File(folder.getRoot(), name).toPath());
  }

  /** Runs the program on the built classes in a child process, in the
   * folder, and waits for it.
   * @return what it printed.
   */
  private String run(String... args) throws Exception {
    List<String> command = new ArrayList<>();
    command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    command.add("-cp");
    // The classpath is the directory or jar that holds the built class under test.
    command.add(new File(AddUnigramsToArpabo.class.getProtectionDomain().getCodeSource()
			 .getLocation().toURI()).getPath());
    command.add(AddUnigramsToArpabo.class.getName());
    Collections.addAll(command, args);
    Process process = new ProcessBuilder(command).directory(folder.getRoot())
      .redirectErrorStream(true).start();
    // Output is read before waitFor, so a full pipe cannot block the child. Because stderr is
    // merged, error messages are read as well.
    String output = new String(process.getInputStream().readAllBytes());
    // The program exits with 0 even when it reports an error, so the output serves only as the
    // failure message.
    assertEquals(output, 0, process.waitFor());
    return output;
  }

  /** Runs the program on the new words with FILES and the extra arguments,
   * and checks the logprob of each unigram of the new LM.
   * @param newTotal the probability that the new words add to the old total.
   * @param expected pairs of a word and its logprob before renormalization.
   * @return the unigram lines of the new LM, keyed by word.
   */
  private TreeMap<String, String> runAndCheck(String words, double newTotal, String[] extra,
					      Object... expected) throws Exception {
    write("words.txt", words);
    List<String> args = new ArrayList<>();
    Collections.addAll(args, FILES);
    Collections.addAll(args, extra);
    run(args.toArray(new String[0]));
    String lm = read("new.arpa");
    // The offset 10 is the length of "\\1-grams:\n"; the section ends before the blank line that
    // precedes the bigrams, so every line in it is a unigram.
    String unigramSection = lm.substring(lm.indexOf("\\1-grams:\n") + 10, lm.indexOf("\n\n\\2-grams:"));
    TreeMap<String, String> unigrams = new TreeMap<>();
    for (String line : unigramSection.split("\n")) {
      unigrams.put(line.split("\\s+")[1], line);
    }
    assertTrue(lm, lm.contains("ngram 1=" + expected.length / 2 + "\n"));
    assertEquals(expected.length / 2, unigrams.size());
    // Renormalization shifts every logprob by the same amount. OLD_TOTAL is about 0.1 + 0.251 +
    // 0.200 = 0.551, so adding 1.1e-3 gives a delta of about log10(1 / 0.552), or 0.258.
    double delta = Math.log10(1 / (OLD_TOTAL + newTotal));
    for (int i = 0; i < expected.length; i += 2) {
      String line = unigrams.get(expected[i]);
      assertEquals(line, (Double)expected[i + 1] + delta, Double.parseDouble(line.split("\\s+")[0]), 1e-4);
    }
    return unigrams;
  }

  /** The new dictionary, its lines with their white space folded.
   */
  private List<String> newDict() throws IOException {
    List<String> lines = new ArrayList<>();
    for (String line : read("new.dict").split("\n")) {
      // Folding white space keeps the comparisons independent of the column layout.
      lines.add(line.trim().replaceAll("\\s+", " "));
    }
    return lines;
  }

  @Test
  public void addsNewWordsToPlainLmAndDictionary() throws Exception {
    // NEWTWO has no probability, so it takes -4, the value used when -p is not given.
    runAndCheck("NEWONE N UW W AH N -3\nNEWTWO N UW T UW\n", 1e-3 + 1e-4, new String[0],
		"</s>", -1.0, "<s>", -99.0, "HELLO", -0.6, "WORLD", -0.7, "NEWONE", -3.0, "NEWTWO", -4.0);
    String lm = read("new.arpa");
    assertEquals(OLD_LM.substring(OLD_LM.indexOf("\\2-grams:")), lm.substring(lm.indexOf("\\2-grams:")));
    String[] raw = read("new.dict").split("\n");
    String[] sorted = raw.clone();
    Arrays.sort(sorted);
    assertEquals(Arrays.asList(sorted), Arrays.asList(raw));
    List<String> dict = newDict();
    assertEquals(6, dict.size());
    assertTrue(dict.toString(), dict.contains("NEWONE(01) N [ wb ] UW W AH N [ wb ]"));
    assertTrue(dict.toString(), dict.contains("NEWTWO(01) N [ wb ] UW T UW [ wb ]"));
    assertTrue(dict.toString(), dict.contains("HELLO(01) HH AX L OW"));
    // A missing words file, old dictionary or old LM is reported, and no new file is written.
    for (int i : new int[] {1, 3, 7}) {
      String[] args = FILES.clone();
      args[i] = "missing";
      // The new files get fresh names, so any new file at all would show that something was
      // written.
      args[5] = "missing.dict";
      args[9] = "missing.arpa";
      String output = run(args);
      assertTrue(output, output.contains("FileNotFoundException:  missing") && output.contains("No new files written."));
      assertFalse(new File(folder.getRoot(), "missing.dict").exists() || new File(folder.getRoot(), "missing.arpa").exists());
    }
  }

  @Test
  public void gzippedOldLmGivesTheSameNewLm() throws Exception {
    write("words.txt", "NEWONE N UW W AH N -3\n");
    run(FILES);
    String plain = read("new.arpa");
    try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(folder.getRoot(), "old.arpa.gz")))) {
      out.write(OLD_LM.getBytes());
    }
    String[] args = FILES.clone();
    args[7] = "old.arpa.gz";
    args[9] = "gz.arpa";
    run(args);
    assertTrue(plain, plain.contains("NEWONE"));
    assertEquals(plain, read("gz.arpa"));
  }

  @Test
  public void wordAlreadyInLmKeepsBackoffAndLineWithoutNewProbability() throws Exception {
    TreeMap<String, String> unigrams
      = runAndCheck("WORLD W ER L D -2\nHELLO HH AX L OW\n", 1e-2 - Math.pow(10, -0.7), new String[0],
		    "</s>", -1.0, "<s>", -99.0, "HELLO", -0.6, "WORLD", -2.0);
    assertTrue(unigrams.get("WORLD").endsWith("\tWORLD\t-0.25"));
    assertTrue(unigrams.get("HELLO").endsWith("\tHELLO\t-0.3"));
  }

  @Test
  public void readsTheThreeProbabilityFormsAndTheDefaultOption() throws Exception {
    // A positive number is read as a negative logprob, and a number between 0 and 1 is read as a
    // plain probability (0.001 gives -3). A word without a number takes the -p value.
    runAndCheck("AAA EY -5.7\nBBB B IY 5.7\nCCC S IY 0.001\nDDD D IY\n",
		2 * Math.pow(10, -5.7) + 1e-3 + 1e-2, new String[] {"-p", "-2"},
		"</s>", -1.0, "<s>", -99.0, "HELLO", -0.6, "WORLD", -0.7,
		"AAA", -5.7, "BBB", -5.7, "CCC", -3.0, "DDD", -2.0);
  }

  @Test
  public void sumsPronunciationsAndNumbersNewVariantsAfterTheDictionary() throws Exception {
    // The apostrophe sorts before "(", so this line stands before TOMATO's variants.
    write("old.dict", OLD_DICT + "TOMATO'S(01) T AH M EY T OW Z\n");
    // Both pronunciations add to TOMATO's probability, 2 × 1e-4. The second one matches TOMATO(01)
    // apart from the word boundaries, so only the DX variant is written, as TOMATO(03).
    runAndCheck("TOMATO T AH M EY DX OW -4\nTOMATO T AH M EY T OW -4\n", 2e-4, new String[0],
		"</s>", -1.0, "<s>", -99.0, "HELLO", -0.6, "WORLD", -0.7, "TOMATO", Math.log10(2e-4));
    List<String> dict = newDict();
    assertEquals(dict.toString(), 6, dict.size());
    assertTrue(dict.toString(), dict.contains("TOMATO(03) T [ wb ] AH M EY DX OW [ wb ]"));
  }

  @Test
  public void emptyWordsFileRenormalizesTheOldUnigrams() throws Exception {
    // A file of blank lines adds no words, so only the old unigrams are renormalized.
    runAndCheck("\n  \n", 0, new String[0], "</s>", -1.0, "<s>", -99.0, "HELLO", -0.6, "WORLD", -0.7);
  }

  @Test
  public void reportsAMissingOptionAndPrintsUsage() throws Exception {
    write("words.txt", "NEWONE N UW W AH N\n");
    String output = run("-n", "words.txt", "-d", "old.dict", "-D", "new.dict", "-a", "old.arpa");
    assertTrue(output, output.contains("New arpabo file was not specified.  -A flag missing."));
    assertFalse(new File(folder.getRoot(), "new.dict").exists());
    output = run("-n", "words.txt", "-d", "old.dict", "-D", "new.dict", "-A", "new.arpa");
    assertTrue(output, output.contains("Usage:\njava -jar AddWord.jar [OPTION]..."));
    assertTrue(output, output.contains("Old arpabo file was not specified.  -a flag missing."));
    assertFalse(new File(folder.getRoot(), "new.arpa").exists());
  }
}
