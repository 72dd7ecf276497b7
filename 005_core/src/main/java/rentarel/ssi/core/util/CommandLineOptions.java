package rentarel.ssi.core.util;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.StringTokenizer;

/** Options in a command line are processed in two steps:
 *  <ol>
 *    <li> the tokenizer splits the command line into a sequence of options.
 *    <li> Individual options within the sequence are then <code>parse</code>d by their rules.
 *  </ol>
 *
 *  <p> Instances of this class are used to specify a set of command line option rules
 *  and then parse a command line.<br>
 *  There is one rule per <code>add...</code> method used.
 *  It is possible to add multiple references - keys - to the same rule by using the <code>addCopy</code> method.
 *  Every rule parses the parameters for its particular option and supplies the text used in the usage message.
 */

public class CommandLineOptions {

    /**
     * Insertion order fixes the order of usage lines and of the required/default checks. Several
     * keys may map to one shared Rule.
     */
    protected LinkedHashMap rules = new LinkedHashMap();

    /**
     *  If <code>key</code> has already been added then a RuntimeException is thrown.
     *  @param key is the key for parsing the rule, e.g. "-verbose".
     */
    public void add(String key, Rule rule) {
        // put runs before the check, so on a duplicate the new rule has already replaced the old
        // one when the exception is thrown.
        if(rules.put(key, rule) != null ) {
            throw new RuntimeException("duplicate option " + key);
        }
        // The first key added to a rule becomes its primary key, returned by getKey.
        rule.addKey(key);
    }

    /**
     *  If <code>key</code> has already been added then a RuntimeException is thrown.
     *  @param key is the key for parsing the rule.
     *  @param original is the key of the rule to be copied and assigned to <code>key</code>.
     */
    public void addCopy(String key, String original) {
        // original must already be added. The copy shares the Rule, so both keys receive the same
        // parsed array and count as one option.
        add(key, (Rule)rules.get(original));
    }

    /**
     *  For simple options without any parameters, e.g. "-verbose".
     *  If <code>key</code> has already been added then a RuntimeException is thrown.
     */
    public void addSwitch(String key, String description) {
        add(key, new Rule(description));
    }

    /**
     *  For options that are not required - <code>required</code> forced to <code>false</code>.
     *  Equivalent to <code>addOption(key, parameter, false, help)</code>.
     *  If <code>key</code> has already been added then a RuntimeException is thrown.
     *  Example: <code>addOption("-something", "integerName floatNumber", help)</code>.
     *           The tokens in parameter are separated by spaces.
     */
    public void addOption(String key, String parameter, String help) {
        add(key, new Rule(parameter, help, false ));
    }

    /**
     *  For options that may be required.
     *  If <code>key</code> has already been added then a RuntimeException is thrown.
     */
    public void addOption(String key, String parameter, boolean required, String help) {
        add(key, new Rule(parameter, help, required));
    }

    /**
     *  For options with default values.
     *  If <code>key</code> has already been added then a RuntimeException is thrown.
     *  @param defaults The values used by the parser when the <code>key</code> is not specified on the command line.
     */
    public void addOption(String key, String parameter, String[] defaults, String help) {
        add(key, new Rule(parameter, help, defaults));
    }


    /** Equivalent to <code>parse(args, true)</code>. */
    public CommandLine parse(String[] args) throws CommandLineException {
        return parse(args, true);
    }

    /**
     *  Stops parsing when the first rule <code>parse</code> throws a CommandLineException.
     *  @throws CommandLineException if there is an error in parsing a rule or if a required rule is missing.
     *  @param ignoreUnmatched <code>true</code> means no exception is thrown when
     *                          an option does not match any defined rule.
     */
    public CommandLine parse(String[] args, boolean ignoreUnmatched) throws CommandLineException {
        return parse(new CommandLineTokenizer(args), ignoreUnmatched);
    }

    public CommandLine parse(CommandLineTokenizer tokenizer, boolean ignoreUnmatched) throws CommandLineException {
        CommandLine opts = new CommandLine();
        while(tokenizer.hasMoreOptions()) {
            String[] option = tokenizer.nextOption();
            String key = option[0];
            Rule rule = getRule(key);
            if( rule == null ) {
                if(ignoreUnmatched) continue;
                else throw new CommandLineException("unknown option " + key);
            }
            // Only checks the parameters against the rule's shape; values stay strings until read
            // from CommandLine.
            rule.parse(option);
            // Stores the option under every key of its rule, so it can be read by any alias. A
            // second use under any alias fails here.
            Iterator i = rule.keys.iterator();
            while(i.hasNext()) {
                String k = (String) i.next();
                if(opts.putOption(k, option) != null )
                    throw new CommandLineException(option[0] + " option specified more than once");
            }
        }
        // Visits every key, so a rule with aliases comes up once per key. The isSwitched test on
        // the primary key makes the later visits do nothing.
        Iterator i = rules.keySet().iterator();
        while(i.hasNext()) {
            Rule rule = (Rule)rules.get( i.next() );
            String key = rule.getKey();
            if( opts.isSwitched(key) ) continue;
            if(rule.required)
                throw new CommandLineException(key + " option is required");
            if( rule.defaults != null ) {
                // Builds an array shaped like a parsed option under the primary key. For example,
                // defaults {"1","2"} for "-n" give {"-n","1","2"}.
                String[] ops = new String[rule.defaults.length+1];
                ops[0] = rule.getKey();
                System.arraycopy(rule.defaults, 0, ops, 1, rule.defaults.length);
                Iterator k = rule.keys.iterator();
                while(k.hasNext()) {
                    opts.putOption((String) k.next(), ops);
                }
            }
        }
        return opts;
    }

    /**
     * usage names the jar. Option lines follow, as in printUsage.
     */
    public void printJarUsage(PrintStream out, String usage) {
        out.println("Usage: java [java-options] -jar " + usage + " [options]");
        printUsage(out);
    }

    public void printUsage(PrintStream out, String usage) {
        out.println("Usage: java [java-options] " + usage + " [options]");
        printUsage(out);
    }

    protected void printUsage(PrintStream out) {
        out.println("Java-Options: see java -help for more info");
        out.println("Options:");
        // Aliases share one Rule. Tracking primary keys prints each rule once, with all its keys
        // on one line.
        Set printed = new HashSet();
        Iterator i = rules.keySet().iterator();
        while(i.hasNext()) {
            Rule rule = (Rule)rules.get(i.next());
            String key = rule.getKey();
            if(printed.contains(key)) continue;
            out.println("\t" + rule.toString());
            out.println("\t\t" + rule.description);
            printed.add(key);
        }
    }


    /** Set of all keys to rules. */
    protected Set keySet() {
        return rules.keySet();
    }

    protected Rule getRule(String rule) throws CommandLineException {
        return (Rule)rules.get(rule);
    }


    /**
     * Inner class, so a Rule can only be created through an enclosing CommandLineOptions. rule is
     * a space-separated list of parameter names, with "[" and "]" for optional parts and "|"
     * between allowed values.
     */
    public class Rule {

        protected final LinkedList keys = new LinkedList();
        protected final String rule;
        protected final String description;
        protected final boolean required;
        protected final String[] defaults;


        /** An empty rule means the option takes no parameters. */
        public Rule(String description) {
            this("", description, false, null);
        }
        public Rule(String rule, String description, boolean required) {
            this(rule, description, required, null);
        }
        public Rule(String rule, String description, String[] defaults) {
            this(rule, description, false, defaults);
        }
        private Rule(String rule, String description, boolean required, String[] defaults) {
            this.rule = rule;
            this.description = description;
            this.required = required;
            this.defaults = defaults;
        }
        /** Key is first key added. */
        public String getKey() {
            return keys.getFirst().toString();
        }
        /**
         * @param option The command line option. The first token is the key, and subsequent tokens
         *   are the parameters. The rule is parsed using this input.
         * @see Rule#rule
         * @throws CommandLineException if there is an error in the option. */
        public void parse(String[] option) throws CommandLineException {
            // Delimiters are returned as tokens, so spaces, brackets and bars steer the parse.
            // Index 0 stands for the key.
            parse(option, new StringTokenizer(rule, " []|", true), 0);
        }
        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer(getKeysString());
            if(rule.length() > 0) {
                buf.append(' ');
                buf.append(rule);
            }
            if(required) {
                buf.append("\t(required)");
            }
            return buf.toString();
        }


        protected void addKey(String key) {
            keys.add(key);
        }

        protected String getKeysString() {
            StringBuffer buf = new StringBuffer(getKey());
            Iterator i = keys.iterator();
            if(i.hasNext()) i.next(); // skip first key
            while(i.hasNext()) {
                buf.append(" | ");
                buf.append(i.next());
            }
            return buf.toString();
        }

        /** The work in parsing is done here. The recursion keeps track of the position via the index. */
        private void parse(String[] option, StringTokenizer rule, int index) throws CommandLineException {
            while(rule.hasMoreTokens()) {
                index++;
                String r = rule.nextToken();
                assert !r.equals(" ");
                // What follows is parsed only when the option's length differs from index. Either
                // way this level returns without its own excess check.
                if(r.equals("[")) {
                    if(option.length != index)
                        parse(option, rule, index-1);
                    return;
                }
                assert !r.equals("]") && !r.equals("|");
                // The delimiter after a name decides its role. "|" starts a choice. A space means
                // another parameter follows. "]" or the end means it is the last.
                String next = rule.hasMoreTokens() ? rule.nextToken() : null;
                if("|".equals(next)) {
                    // A choice matches only an exact, case-sensitive equal value.
                    if(option.length-1 < index) {
                        throw new CommandLineException(option[0] + " option missing " + r + " parameter");
                    }
                    boolean alternativeMatched = option[index].equals(r);
                    StringBuffer buf = new StringBuffer(r);
                    while(rule.hasMoreTokens() && next.equals("|")) {
                        String nxt = rule.nextToken();
                        if(option[index].equals(nxt)) alternativeMatched = true;
                        buf.append(", ");
                        buf.append(nxt);
                        if(rule.hasMoreTokens()) next = rule.nextToken();
                    }
                    if(!alternativeMatched)
                        throw new CommandLineException(option[0] + " option parameter must be one of " + buf.toString());
                } else {
                    assert next == null || next.equals("]") || next.equals(" ");
                    // A last parameter must still be present. The loop then stops.
                    boolean isOptional = next != null && !next.equals("]") ? false : true;
                    if(option.length-1 < index) {
                        throw new CommandLineException(option[0] + " option missing " + r + " parameter");
                    }
                    if(isOptional) break;
                }
            }
            // Elements beyond index are extras. A switch given "-v x" fails here.
            if(option.length-1 > index) {
                throw new CommandLineException(option[0] + " option has unexpected parameters");
            }
            return;
        }
    }
}
