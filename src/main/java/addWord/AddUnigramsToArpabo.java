package addWord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/** This class reads in a list of new words and inserts or updates
 * them in a language model.  It also inserts them in a
 * dictionary.
 *
 * The new words are given one per line, with pronunciation
 * information and possibly with language-model probability.  See the
 * usage message for the required format of this file.
 *
 * The language model is assumed to be in ARPA format:
 * <br>
 * <code>&nbsp;&lt;backslash&gt;data&lt;backslash&gt;</code> (a line
 * containing "\data\")
 * <br>
 * <code>&nbsp;ngram 1=<i>unigramCount</i></code>
 * <br>
 * <code>&nbsp;ngram 2=<i>bigramCount</i></code>
 * <br>
 * Possibly also n-gram counts for <code>n=3, 4, ..., </code>maxN,
 * where maxN is the highest N-gram order in the file.
 * <br>
 * N-gram data sections of the following form:
 * <br>
 * <code>&nbsp;&lt;backslash&gt;N-grams:</code> (a line containing
 * a backslash, followed by the value of N, followed by "-grams:"
 * <br>
 * Lines which each begin with the base-10 logarithm of the
 * probability of an N-gram, followed on the same line by the N-gram
 * itself.
 * <br>
 * The unigram probabilities of the new language model are
 * renormalized so that old and new words together sum to one.
 * The higher-order sections are copied unchanged.
 *<br>
 * The dictionary has one entry per line: the word with a variant
 * number in parentheses, followed by its pronunciation, e.g.
 *<br>
 * <code> ZZZZ(03)            Z Z Z Z  </code>
 *<br>
 * Lines are sorted alphabetically.
 */
public class AddUnigramsToArpabo implements Runnable {

  /** The base for logarithms.
   */
  private static final double LOG_BASE = 10.;

  /** The command-line arguments.
   */
  private String[] args;

  /** The name of the old arpabo file.
   */
  private String oldArpaboName;
  
  /** The name of the file containing the new words.
   */
  private String newWordFileName;

  /** The name of the old dictionary file.
   */ 
  private String oldDictName;

  /** The name where the new arpabo should be written.
   */
  private String newArpaboName;

  /** The name where the new dictionary should be written.
   */
  private String newDictName;

  /** The default log unigram probability for new words.
   */
  private float defaultUnigramProbability = -4.f;

  /** The map from unigrams (words) to unigram lines.
   * <br>
   * The value is the unigram line as read from the old language
   * model, or as built for a new word: the logprob, the word and
   * possibly a backoff weight.
   */
  private final TreeMap UNIGRAM_MAP = new TreeMap();

  /** The set of new words with their probabilities.
   * <br>
   * The set is sorted in alphabetical order by key, which
   * is an object of Class Object[] of size 2.  The 
   * first entry of array is the word: an object of 
   * class String.  This is followed by the probability
   * value, either an object of class Double, or null
   * if no value is specified.  The probability value is the 
   * logarithm of the probability base-10.
   * <br>
   * Any new words already in the language model are merged
   * with existing unigram entries.
   */
  private final TreeSet newWords = new TreeSet(
    new Comparator() {
      
      /** Compares the TreeSet entries by their words.
       */
      public int compare(Object a, Object b) {
	Object[] ai = (Object[])a;
	Object[] bi = (Object[])b;
	Comparable ca = (Comparable)ai[0];
	Comparable cb = (Comparable)bi[0];
	return ca.compareTo(cb);
      }

    }
  );
  
  /** The set of new word lines, sorted in the form they should be
   * written into the new dictionary.  Each line has the word in
   * upper case followed by the pronounciation.
   */
  private final Set newWordLines = new TreeSet();
  
  /** The number of 1-grams in the language model.
   */
  private int unigramCount;

  /** The constant regular expression pattern used to match 
   * a run of white space (space, tab, etc.).
   */
  private static final String WHITESPACE_PATTERN = "\\s+";
  
  /** The constant blank string used to print the name value part of a
   * status value.
   */
  private static final String BLANKS = "                                        ";

  /** The constant blank string used to space over the word in the word list.
   */
  private static final String BLANKS20 = "                    ";
  
  /** The constant regular expression pattern matched by the
   * number of N-grams in a Header line.
   */
  private static final Pattern NGRAM_COUNT_PATTERN = Pattern.compile("\\s*ngram\\s*(\\d+)\\=(\\d+)\\s*");

  /** The help message printed when the program has incorrect arguments.
   */
  private static final String[] USAGE = { 
    "",
    "Usage:",
    "java -jar AddWord.jar [OPTION]...",
    "  OPTIONS:",
    "   -n FILE     read new words from FILE",
    "   -d FILE     read old dictionary from FILE",
    "   -D FILE     write new dictionary to FILE",
    "   -a FILE     read the old arpabo from FILE",
    "   -A FILE     write the new arpabo to FILE.  ",
    "   -p VALUE    set the default unigram logprob for new words to VALUE",
    "",
    "All options are required except for -p.  If -p is not specified, the",
    "default unigram logprob for new words is set to -4",
    "",
    "The old arpabo file can be a gzipped file, in which case its name",
    "must end with .gz",
    "",
    "The new word file must contain one word per line.  This must be ",
    "followed on the same line by the pronunciation and,",
    "optionally, by a probability value for this word.  If the value is",
    "zero or negative, it is interpreted as the base-10 logarithm of the",
    "probability.  If the value is larger than positive 1, then it is",
    "interpreted as the negative base-10 logarithm of the probability.",
    "If it is positive and not greater than 1, it is interpreted as the",
    "probability.",
    "",
    "A word may have more than one pronunciation.  Each pronunciation",
    "must be on a separate line, and the spelling of the word must be",
    "identical on all of those lines.  The language model probability of",
    "that word is computed as the sum of the probabilities of the induvidual",
    "pronunciations.  Examples of lines for a new words file:",
    "",
    "YUCATAN Y UW   K  AX T AA   N ",
    "ABOUT     AX   B    AW   T",
    "ABOUT   B   AW   T -5.7",
    ""
  };

  /** The beginning of the message which indicates which new words were read.
   */
  private static final String READING_NEW_WORDS_FROM
    = "Reading new words from";

  public static void main(String[] args) {
    AddUnigramsToArpabo ua2p = new AddUnigramsToArpabo();
    ua2p.setArgs(args);
    // All the work happens in run() on a separate thread. main returns as soon as that thread has
    // started.
    Thread thread = new Thread(ua2p);
    thread.start();
  }

  /** 
   * Formats a dictionary line in standard format: the word padded to
   * a fixed width, followed by the pronunciation with each phone padded.
   * @return the formatted line.
   */
  private String dictStdFormat(String inLine){
    String[] split = inLine.trim().split(WHITESPACE_PATTERN);
    // The word is padded to 20 columns. Longer words are not cut, they just push the phones to the
    // right.
    int padL = Math.max(0, BLANKS20.length() - split[0].length());
    String padding = BLANKS20.substring(0, padL);
    String entry = split[0] + padding;
    StringBuffer sb = new StringBuffer(entry);
    for (int i = 1; i < split.length; i++) {
      // A bracketed three-token group such as "[ wb ]" is kept together and not padded phone by
      // phone. It only needs two more tokens after the "[".
      if (split[i].equals("[") && i + 2 < split.length) {
	sb.append(split[i] + " " 
		  + split[i + 1] + " "
		  + split[i + 2]
		  );
	i += 2;
      } else {
	// Each phone is padded to at least 4 characters after its separating space.
	int padL2 = Math.max(0, 4 - split[i].length());
	sb.append(" " + split[i]  +  "    "
		  .substring(0, padL2)
		  );
      }
    }
    sb.append(" ");
    return sb.toString();
  }

  /** Merges new words into old unigrams.
   * <br>
   * All new words are put into the TreeMap UNIGRAM_MAP.
   * <br>
   * If a new word is already in the language model and a new
   * probability was specified, that probability replaces the existing
   * one.  If no probability was specified, the original entry is left
   * unchanged.
   * <br>
   * The total of new-word probabilities is corrected for words which
   * were already in the language model and returned.
   * @param totalUnigramProb the unigram probability total of the old
   * language model.
   * @param totalNewWordProb the probability total of the new words.
   */
  double mergeNewWordsToUnigrams(double totalUnigramProb,
				 double totalNewWordProb) {
    // Any new words already in the language model are merged
    // with existing unigrams.
    Iterator newWordIterator = newWords.iterator();
    int oldNewWordCount = 0;
    int newNewWordCount = 0;
    Vector newWordVector = new Vector();
    while(newWordIterator.hasNext()){
      Object[] newWord = (Object[])newWordIterator.next();
      String newWordString = (String)newWord[0];
      boolean oldNewWord = UNIGRAM_MAP.containsKey(newWordString);
      if (oldNewWord) {
	String oldNewWordString 
	  = (String)UNIGRAM_MAP.get(newWordString);
	printListLine(newWordString, "already exists as:  " + oldNewWordString);
	if (newWord[1] == null) {
	  printListLine("", "  No new probability specified -- leaving original unchanged.");
	  // The word keeps its old entry, so the default probability readNewWords counted for it is
	  // taken back out of the new-word total.
	  totalNewWordProb -= Math.pow(LOG_BASE, defaultUnigramProbability);
	} else {
	  printListLine("", "  New probability:  " + newWord[1]);
	  // The limit of 3 keeps any backoff weight (and anything after it) in split[2], so it can be
	  // carried over to the rebuilt line.
	  String[] split = oldNewWordString.trim().split(WHITESPACE_PATTERN, 3);
	  double oldNewWordLogprob = Double.parseDouble(split[0]);
	  double oldNewWordProb = Math.pow(LOG_BASE, oldNewWordLogprob);
	  // Replace the logprob in the input line.
	  if (split.length < 3) {
	    newWordVector.add(new Object[]{split[1], newWord[1]});
	  } else {
	    newWordVector.add(new Object[]{split[1], newWord[1], split[2]});
	  }
	  // The new probability stays in the total, but the old entry's probability is subtracted,
	  // because renormalization already counts it in totalUnigramProb.
	  totalNewWordProb -= oldNewWordProb;
	}
	oldNewWordCount++;
      } else {
	// We've got a new word.
	boolean isDefault = newWord[1] == null;
	printListLine(newWordString, "new.  logprob = " 
		      + (isDefault ? defaultUnigramProbability 
			: ((Double)newWord[1]).floatValue())
		      + (isDefault ? " (default)" : "")
		      );
	newNewWordCount++;
	newWordVector.add(newWord);
      }
    }
    // Changes are gathered in newWordVector and applied only after the loop ends, so UNIGRAM_MAP
    // is never written while newWords is being checked against it.
    for (int i = 0; i < newWordVector.size(); i++) {
      Object[] newWord = (Object[])newWordVector.get(i);
      String newWordString = (String)newWord[0];
      float p = newWord[1] == null ? defaultUnigramProbability
	: ((Double)newWord[1]).floatValue();
      // Entries of length 3 come from words that already existed, and carry that word's old
      // backoff weight as the third element.
      if (newWord.length < 3) {
	UNIGRAM_MAP.put(newWordString, p + "\t" + newWordString);
      } else {	
	// Also append the backoff weight
	UNIGRAM_MAP.put(newWordString, 
			p 
			+ "\t" + newWordString 
			+ "\t" + newWord[2]);
      }
    }
    System.out.println("" + oldNewWordCount + " " + (oldNewWordCount == 1 ? "word" : "words") +" already in LM.  " + newNewWordCount + " " + (newNewWordCount == 1 ? "word" : "words") +" added.");
    System.out.println("New unigram count is " + UNIGRAM_MAP.size());
    return totalNewWordProb;
  }

  private void parseArgs(String[] args) {

    boolean extraarg = false;
    // A flag given as the last argument without a value is skipped silently, and that setting
    // keeps its default.
    for (int i = 0; i < args.length;) {
      if (args[i].equals("-n")) {
	if (i + 1 < args.length) {
	  i++;
	  newWordFileName = args[i];
	}
      } else if (args[i].equals("-a")) {
	if (i + 1 < args.length) {
	  i++;
	  oldArpaboName = args[i];
	}
      } else if (args[i].equals("-A")) {
	if (i + 1 < args.length) {
	  i++;
	  newArpaboName = args[i];
	}
      } else if (args[i].equals("-p")) {
	if (i + 1 < args.length) {
	  i++;
	  defaultUnigramProbability = Float.parseFloat(args[i]);
	}
      } else if (args[i].equals("-d")) {
	if (i + 1 < args.length) {
	  i++;
	  oldDictName = args[i];
	}
      } else if (args[i].equals("-D")) {
	if (i + 1 < args.length) {
	  i++;
	  newDictName = args[i];
	}
      } else {
	System.out.println("Ignoring extraneous argument:  \"" + args[i]
		+ "\"");
	extraarg = true;
      }
      i++;
    }
    System.out.println();
    printFileNames();
    System.out.println();
    // This only prints the usage. run() itself checks which required names are missing.
    if (oldArpaboName == null) {
      // Print the help message
      printUsage();
    } else if (extraarg) {
      // Print the help message
      printUsage();
    }
  }

  void printFileNames() {	
    printListLine(READING_NEW_WORDS_FROM,
		  newWordFileName == null
		  ? null
		  : (new File(newWordFileName)).getAbsolutePath()
		  );
    printListLine("Reading old dictionary from file",
		  oldDictName == null
		  ? null
		  : (new File(oldDictName)).getAbsolutePath()
		  );
    printListLine("Writing new dictionary to",
		  newDictName == null
		  ? null
		  : (new File(newDictName)).getAbsolutePath()
		  );
    printListLine("Reading LM from", 
		  oldArpaboName == null
		  ? null
		  : (new File(oldArpaboName)).getAbsolutePath()
		  );
    printListLine("Writing new LM to", 
		  newArpaboName == null
		  ? null
		  : (new File(newArpaboName)).getAbsolutePath()
		  );
    printListLine("Default log unigram probability", 
		  String.valueOf(defaultUnigramProbability));
  }

  private void printListLine(String left, String right) {	
    // left must not be null. Labels longer than 40 characters are not right-aligned.
    int max = Math.min(left.length(), BLANKS.length());
    System.out.println(BLANKS.substring(max) + left + " : " + right);
  }

  void printUsage() {
    for (int i = 0; i < USAGE.length; i++) {
      System.out.println(USAGE[i]);
    }
  }

  /**
   * Read the new words.  These may be specified with probability, in
   * which case that probability is used.
   * @return the probability total for the new words.  This is the
   * probability that would have to be added to the unigram
   * probability total of the old language model if all new words were
   * added independently, or NaN if the file could not be read.
   */
  double readNewWords() {
    // Read new words, with pronunciations and probability.
    double newWordsProb = 0.;
    try {
      BufferedReader in = new BufferedReader(new FileReader(newWordFileName));
      String inLine;
      boolean probFlag;
      while ((inLine = in.readLine()) != null) {
	String[] split = inLine.trim().split(WHITESPACE_PATTERN);
	if (split.length > 0) {
	  String word = split[0].trim();
	  if (word.length() > 0) {
	    double unigramProbability = Double.NaN;
	    try {
	      String lastItemOnLine = split[split.length - 1];
	      // If the last token is not a number, the line has no probability. That token is then
	      // treated as a phone, and the default applies.
	      unigramProbability = Double.parseDouble(lastItemOnLine);
	      // Three input forms are accepted. Values of zero or below are logprobs. Values above 1
	      // are negated logprobs, so 5.7 becomes -5.7. Values in (0, 1] are probabilities, so
	      // 0.001 becomes -3.
	      if (unigramProbability > 0.) {
		// Values above 1 are negated logprobs, others are probabilities.
		if (unigramProbability > 1.) {
		  unigramProbability = -unigramProbability;
		} else {
		  unigramProbability = Math.log(unigramProbability)
		    /Math.log(LOG_BASE);
		}
	      }
	      probFlag = true;
	    } catch (NumberFormatException e) {
	      probFlag = false;
	    }

	    Vector pronunciation = new Vector();
	    // The last token is left out of the pronunciation only when it was parsed as a
	    // probability.
	    int end = probFlag ? split.length - 1 : split.length;
	    for (int i = 1; i < end; i++) {
	      pronunciation.add(split[i]);
	      // A "[ wb ]" marker goes after the first phone and after the last phone. For a one-phone
	      // word, i == 1 == end-1, so only one marker is added.
	      if (i == 1 || i == end - 1) {
		pronunciation.add("[ wb ]");
	      }
	    }
	    Object[] obs = {word.toUpperCase(),
	    Double.isNaN(unigramProbability) ? null : new Double(unigramProbability)};
	    boolean add = newWords.add(obs);
	    StringBuffer newWordLine = new StringBuffer(obs[0].toString());
	    for (int i = 0; i < pronunciation.size(); i++) {
	      newWordLine.append(" " + pronunciation.get(i));
	    }
	    newWordLines.add(newWordLine.toString());
	    if (!add) {
	      // Sum the probabilities of the pronunciations of the same word.
	      Object[] oldObjects = (Object[])newWords.tailSet(obs).first();
	      Double oldCumulativeLogprobD = (Double)oldObjects[1];
	      // A word already in the LM with no probability on any of its lines keeps null, so its old
	      // entry stays, and only its first line counts in the total.
	      if (oldCumulativeLogprobD == null && Double.isNaN(unigramProbability)
		  && UNIGRAM_MAP.containsKey(obs[0])) {
		continue;
	      }
	      double oldCumulativeLogprob = oldCumulativeLogprobD == null 
		? defaultUnigramProbability : oldCumulativeLogprobD.doubleValue();
	      // oldCumulativeLogprob can only be NaN if a NaN was stored. Unspecified probabilities
	      // are kept as null, which the line above has already turned into the default.
	      double cumulativeLogprob = Double.isNaN(oldCumulativeLogprob) 
		? defaultUnigramProbability : oldCumulativeLogprob;
	      double lineLogprob = Double.isNaN(unigramProbability) 
		? defaultUnigramProbability : unigramProbability;
	      // Pronunciations of the same word are summed in probability space, not log space. Two
	      // pronunciations at -4 combine to log10(2e-4), about -3.70.
	      double newCumulativeLogprob = Math.log(Math.pow(LOG_BASE, cumulativeLogprob)
						     + Math.pow(LOG_BASE, lineLogprob))
		/Math.log(LOG_BASE);
	      oldObjects[1] = new Double(newCumulativeLogprob);
	    }
	    // Every pronunciation line that gets here adds to the total, including repeated lines for
	    // the same word, which matches the summing done above.
	    if (Double.isNaN(unigramProbability)) {
	      newWordsProb += Math.pow(LOG_BASE, defaultUnigramProbability);
	    } else {
	      newWordsProb += Math.pow(LOG_BASE, unigramProbability);
	    }
	  }
	}
      }
      in.close();
      System.out.println("" + newWords.size() + " new words.");
    } catch (FileNotFoundException e) {
      System.out.println(READING_NEW_WORDS_FROM + " " + newWordFileName);
      System.out.println("ERROR -- " + e.getClass().getName() + ":  " + e.getMessage());
      newWordsProb = Double.NaN;
    } catch (IOException e) {
      System.out.println(READING_NEW_WORDS_FROM + " " + newWordFileName);
      System.out.println("ERROR -- " + e.getClass().getName() + ":  " + e.getMessage());
      newWordsProb = Double.NaN;
    }
    return newWordsProb;
  }

  /** 
   *
   * Read the contents of the old dictionary, in standard format.
   * @return a sorted set of Strings.  Each string is a line in standard 
   * format, or null if the file could not be read.
   */
  private TreeSet readOldDict(String fileName) {
    try{
      BufferedReader in = new BufferedReader(new FileReader(fileName));
      TreeSet dictLines = new TreeSet();
      String inLine;
      while ((inLine = in.readLine()) != null) {
	dictLines.add(dictStdFormat(inLine));
      }
      in.close();
      return dictLines;
    } catch (FileNotFoundException e) {
      System.out.println("Reading old dictionary from "
			 + oldDictName);
      System.out.println("ERROR -- "
			 + e.getClass().getName() + ":  " + e.getMessage());
    } catch (IOException e) {
      System.out.println("Reading old dictionary from "
			 + oldDictName);
      System.out.println("ERROR -- "
			 + e.getClass().getName() + ":  " + e.getMessage());
    }
    return null;
  }
  
  /** Read the arpabo input file.
   * <br><br>
   * All of the unigrams in this file are read, and each of these is
   * placed into the UNIGRAM_MAP map, keyed by the word.
   * <br>
   *
   * @return the unigramProbabilityTotal.  This is the sum of the
   * probabilities of all entries in the unigram list found in the
   * input Arpabo file, or NaN if the file could not be read.
   */
  double readUnigramsFromInputLM() {

    // The unigram probability total for all entries in the language model.
    double totalUnigramProb = Double.NaN;

    try {
      String inLine;
      boolean gzipped = oldArpaboName.endsWith(".gz");
      BufferedReader in = new BufferedReader(gzipped
					     ? new InputStreamReader(new GZIPInputStream(new FileInputStream(oldArpaboName)))
	: new FileReader(oldArpaboName));
      
      // Read the data section headers, and pull out the unigram
      // count.
      // The section ends with a line of the form
      // "<backslash>1-grams:".
      while((inLine = in.readLine()) != null && !inLine.matches("\\s*\\\\data\\\\\\s*")) {}
      while ((inLine = in.readLine()) != null) {
	Matcher m = NGRAM_COUNT_PATTERN.matcher(inLine);
	if (m.matches()) {
	  // Parse the number of unigrams from the header line.
	  int n = Integer.parseInt(m.group(1));
	  int count = Integer.parseInt(m.group(2));
	  if (n == 1) {
	    unigramCount = count;
	  }
	}
	if (inLine.matches("\\s*\\\\1-grams\\:.*")) {
	  break;
	}
      }
      System.out.println("Unigram count in header is " + unigramCount);

      // Read in and keep the unigram lines.
      totalUnigramProb = 0.;
      
      // Only as many lines as the header's unigram count are read. The unigram section is assumed
      // to follow the "\1-grams:" line with no blank line in between.
      for(int i = 0; i < unigramCount && (inLine = in.readLine()) != null; i++) {
	String[] split = inLine.trim().split(WHITESPACE_PATTERN);
	if (split.length < 2) {
	  System.err.println("Unparseable unigram line:  "
			     + "\"" + inLine + "\""
			     );
	} else {
	  double unigramLogProb = Double.parseDouble(split[0].trim());
	  double unigramProb = Math.pow(LOG_BASE, unigramLogProb);
	  totalUnigramProb += unigramProb;
	  // The key is the word, so a duplicate word keeps only its last line, but the probability of
	  // every line is still added to the total.
	  UNIGRAM_MAP.put(split[1], inLine);
	}
      }
      in.close();
      int size = UNIGRAM_MAP.size();
      System.out.println("" + size + " unigrams found.");
      printListLine("Total existing unigram probability",
		    String.valueOf((float)totalUnigramProb)
		    );
      // A mismatch is only reported here. writeNewArpaboFile still skips exactly unigramCount
      // lines after "\1-grams:".
      if (size != unigramCount) {
	System.err.println("Unigram count according to header should be "
			   + unigramCount + ", but " + size 
			   + " unigrams were read from file "
			   + oldArpaboName
			   );
      }
      return totalUnigramProb;
    } catch (FileNotFoundException e) {
      System.out.println("Reading old language model from " + oldArpaboName);
      System.out.println("ERROR -- "
			 + e.getClass().getName() + ":  " + e.getMessage());
    } catch (IOException e) {
      System.out.println("Reading old language model from " + oldArpaboName);
      System.out.println("ERROR -- "
			 + e.getClass().getName() + ":  " + e.getMessage());
    }
    return Double.NaN;
  }
  
  /** Runs the program with the arguments given by setArgs.
   */
  public void run() {
    System.out.println();
    System.out.println("AddWord starting.");
    System.out.println();
    parseArgs(args);
    
    if (newArpaboName == null) {
      System.out.println("New arpabo file was not specified.  -A flag missing.");
    } else if (newWordFileName == null) {
      System.out.println("New words file was not specified.  -n flag missing");
    } else if (oldArpaboName == null) {
      System.out.println("Old arpabo file was not specified.  -a flag missing.");
    } else if (newDictName == null) {
      System.out.println("New dictionary file was not specified.  -D flag missing.");
    } else if (oldDictName == null) {
      System.out.println("Old dictionary file was not specified.  -d flag missing.");
    } else {
      // Read the old input LM.  Just the unigram section is read at this time.
      double totalUnigramProb = readUnigramsFromInputLM();

      // Read the old dictionary.
      TreeSet dictLines = readOldDict(oldDictName);
      
      // Read the new words file.
      double totalNewWordProb = readNewWords();
      // An input file that could not be read has printed its ERROR line, and nothing is written.
      if (dictLines == null || Double.isNaN(totalUnigramProb + totalNewWordProb)) {
	System.out.println("No new files written.");
	return;
      }
      System.out.println();
      System.out.println("New Dictionary Entries:");
      // The dictionary is written before the LM merge, using newWordLines, which readNewWords
      // filled in.
      writeNewDict(newDictName, dictLines);
      System.out.println();

      System.out.println("New Language Model Entries:");

      // Merge the new words into the old unigram list.  This also prints
      // a listing of the new words.
      totalNewWordProb = mergeNewWordsToUnigrams(totalUnigramProb,
						  totalNewWordProb);

      // This factor makes old and new unigram probabilities sum to one. Old total 0.99 plus new
      // 0.02 gives 1/1.01, about 0.990, so logProbDelta is about -0.0043.
      double factor = 1./(totalUnigramProb + totalNewWordProb);
      printListLine("Total existing unigram probability", String.valueOf((float)totalUnigramProb));
      printListLine("Total new word unigram probability", String.valueOf((float)totalNewWordProb));
      printListLine("Normalization factor", String.valueOf((float)factor));
      // This converts the factor to a base-10 log, so it can be added directly to every unigram
      // logprob in writeNewArpaboFile.
      double logProbDelta = Math.log(factor)/Math.log(LOG_BASE);
      System.out.println("Merge done.");

      writeNewArpaboFile(logProbDelta);
    }

    System.out.println();
    System.out.println("AddWord ending.");
    System.out.println();
  }
  
  private void setArgs(String[] args) {
    this.args = args;
  }
  
  /**
   * Write the new LM file.  The new LM file consists of the old
   * input LM data, modified as follows:
   * <br>
   * (1) The unigram count in the header is replaced by the new
   * unigram count.
   * <br>
   * (2) The unigram section is replaced by the merged unigrams, each
   * with its logprob shifted by logProbDelta.
   * <br>
   * (3) The N-Grams in the LM bigram section and higher-order
   * sections are copied from the input to the output LM.
   *
   * @param logProbDelta the value to be added to each log-probability,
   * in order to normalize the entire LM.  This value is the logarithm
   * in base LOG_BASE of the factor by which all unnormalized
   * probabilities must be multiplied in order to cause the total LM
   * probability to equal approximately 1.
   */
  private void writeNewArpaboFile(double logProbDelta) {
    try {
      boolean gzipped = oldArpaboName.endsWith(".gz");
      BufferedReader in = new BufferedReader(gzipped
					     ? new InputStreamReader(new GZIPInputStream(new FileInputStream(oldArpaboName)))
	: new FileReader(oldArpaboName));
      PrintStream out = new PrintStream(new FileOutputStream(newArpaboName));
      int newUnigramCount = UNIGRAM_MAP.size();
      String inLine;

      // Copy the file up to the "\data\" line.
      while((inLine = in.readLine()) != null) {
	out.println(inLine);
	if (inLine.matches("\\s*\\\\data\\\\\\s*")) {
          break;
	}
      }
      // Copy the header, replacing the unigram count, up to the
      // "<backslash>1-grams:" line.
      while ((inLine = in.readLine()) != null) {
	Matcher m = NGRAM_COUNT_PATTERN.matcher(inLine);
	if (m.matches()) {
	  // Parse the number of unigrams from the header line.
	  int n = Integer.parseInt(m.group(1));
	  int count = Integer.parseInt(m.group(2));
	  if (n == 1) {
	    unigramCount = count;
	    // The header count is rewritten to the merged size. unigramCount is set again from the
	    // input header, so the skip below matches the old section.
	    out.println("ngram 1=" + newUnigramCount);
	  } else{
	    out.println(inLine);
	  }
	} else if (inLine.matches("\\s*\\\\1-grams\\:.*")) {
	  out.println(inLine);
	  break;
	} else {
	  out.println(inLine);
	}
      }
      System.out.println("Unigram count in header is " + newUnigramCount);
      Iterator iterator = UNIGRAM_MAP.keySet().iterator();

      // Write every unigram with its logprob shifted by logProbDelta.
      // Preserve any backoff weight for this word.
      System.out.println("Writing unigrams to new Arpabo file.");
      // The keys are iterated in TreeMap order, so the unigrams are written sorted by word.
      for (int i = 0; i < newUnigramCount; i++) {
	String key = (String)iterator.next();
	String oldString = (String)UNIGRAM_MAP.get(key);
	String[] split = oldString.trim().split(WHITESPACE_PATTERN, 2);
	// Every merged unigram gets the same shift, so each probability is multiplied by the same
	// factor. With a delta of -0.02, a logprob of -3.00 is written as -3.02.
	float newLogProb = (float)(Double.parseDouble(split[0]) + logProbDelta);
	out.println("" + newLogProb + "\t" + split[1]);
      }
      
      // Skip the old unigram lines.
      for(int i = 0; i < unigramCount && (inLine = in.readLine()) != null; i++) {}
      
      int lineCount = 0;
      System.out.println("Writing n-grams to new Arpabo file.");
      while((inLine = in.readLine()) != null) {
	if (((++lineCount) % 100000) == 0) {
          System.out.println("" + lineCount + " n-grams");
        }
        out.println(inLine);
      }
      in.close();
      out.close();
      return;
    } catch (FileNotFoundException e) {
      System.out.println("Reading old language model from " + oldArpaboName);
      System.out.println("Writing new language model to " + newArpaboName);
      System.out.println("ERROR -- " + e.getClass().getName() 
			 + ":  " + e.getMessage());
    } catch (IOException e) {
      System.out.println("Reading old language model from " + oldArpaboName);
      System.out.println("Writing new language model to " + newArpaboName);
      System.out.println("ERROR -- " + e.getClass().getName() 
			 + ":  " + e.getMessage());
    }
  }
  
  private void writeNewDict(String dictName, TreeSet dictLines) {
    // The main response to having new words is to add the new word to the
    // dictionary.
    Iterator newWordsIterator = newWordLines.iterator(); 
    DecimalFormat df = new DecimalFormat();
    // Variant numbers are always written with two digits. Setting a maximum of two integer digits
    // means 100 or more would be cut down to its last two digits.
    df.setMaximumIntegerDigits(2);
    df.setMinimumIntegerDigits(2);
    String previousEntry = null;
    int nextN = 0;
    TreeSet pronunciations = new TreeSet();
    while(newWordsIterator.hasNext()) {
      String next = (String)newWordsIterator.next();
      if (next == null || next.length() < 1) {
	continue;
      }
      String[] split = next.split(WHITESPACE_PATTERN, 2);
      // newWordLines is sorted, so all pronunciations of one word arrive together. The variant
      // search runs only when the word changes.
      boolean sameWord = previousEntry != null 
	&& previousEntry.equalsIgnoreCase(split[0]);
      if (!sameWord) {
	// Collect the existing variants of this word and find the last
	// variant number.
	pronunciations.clear();
	// dictLines holds standardized lines, so tailSet(word + "(") starts at the first variant
	// "WORD(NN)", past neighbours such as "WORD'S(NN)" that sort before it. The loop stops at the
	// first line that does not start with "WORD(".
	SortedSet tailSet = dictLines.tailSet(split[0] + "(");
	Iterator tailSetIterator = tailSet.iterator();
	String nextTail = null;
	String lastVariant = null;
	while(tailSetIterator.hasNext()) {
	  nextTail = (String)tailSetIterator.next();
	  if (!nextTail.startsWith(split[0] + "(")) {
	    break;
	  }
	  int indexOf = nextTail.indexOf('(');
	  if (indexOf >= 0) {
	    lastVariant = nextTail.substring(indexOf).split(WHITESPACE_PATTERN)[0];
	    String[] split2 = nextTail.split(WHITESPACE_PATTERN, 2);
	    pronunciations.add(split2[1]);
	  }
	}
	int lastVariantN = 0;
	try{
	  // The variant text looks like "(03)", and only the digits inside the parentheses are parsed.
	  // A missing or malformed variant counts as 0, so numbering starts at 1.
	  lastVariantN = lastVariant == null || lastVariant.length() < 3 
	    ? 0 
	    : Integer.parseInt(lastVariant.substring(1, lastVariant.length() - 1));
	}catch (NumberFormatException e) {
	  lastVariantN = 0;
	}
	nextN = lastVariantN + 1;
      }
      String dictStdFormat = dictStdFormat(split[0] + "(" 
					   + df.format(nextN)
					   + ") "
					   + (split.length > 1 ? split[1] : ""));
      String newWordPronunciation = dictStdFormat.split(WHITESPACE_PATTERN, 2)[1];
      // A pronunciation the word already has, whether from the old dictionary or an earlier new
      // line, is skipped. nextN only advances when a line is actually added.
      boolean added = pronunciations.add(newWordPronunciation);
      if (added) {
	dictLines.add(dictStdFormat);
	nextN++;
	System.out.println(dictStdFormat);
      }
      previousEntry = split[0];
    }
    Iterator dictIterator = dictLines.iterator();
    PrintStream out;
      try{
	out = new PrintStream(new FileOutputStream(newDictName));
	while(dictIterator.hasNext()){
	  out.println(dictIterator.next());
	}
	out.close();
	return;
      }catch (FileNotFoundException e) {
	System.out.println("Writing new dictionary " + newDictName);
	System.out.println("ERROR -- " + e.getClass().getName() 
			   + ":  " + e.getMessage());
      }
  }
 
}
