package rentarel.ssi.dtrek.ranker;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * This parses the result from a dtranker run and determines the score.
 */
public class ResultsParser {
    public static void main(String args[])
    throws FileNotFoundException, IOException {
        InputStream input = new FileInputStream("C:/data/sampleuser/samples/tryp6/processing/dtrankerresults.txt");
        System.out.println(parseResults(input));
    }


    /**
     * Parses the results from dtranker (supplied as an input stream) and
     * returns the score.
     * @param resultsStream The results file of a dtranker run as an input stream.
     * @return The score.
     */
    public static int parseResults(InputStream resultsStream)
    throws IOException {
        // The whole stream is read, but only the last line is kept.
        BufferedReader results = new BufferedReader(new InputStreamReader(resultsStream));
        String line = results.readLine();
        String lastLine = null;

        while (line != null) {
            lastLine = line;
            line = results.readLine();
        }

        // An empty stream scores 0.
        if (lastLine == null) {
            return 0;
        }

        StringTokenizer tokens = new StringTokenizer(lastLine);

        // The score is the last token on the last line.
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            // The last token is parsed. For example, a last line of "Total score 137" gives 137,
            // and "Total score n/a" gives 0.
            if (!tokens.hasMoreTokens()) {
                try {
                    return Integer.parseInt(token);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }

        // Reached when the last line is blank or only whitespace. With assertions enabled this
        // throws AssertionError; otherwise the score is 0.
        assert false : "ResultsParser: This code should never be reached.";
        return 0;
    }
}
