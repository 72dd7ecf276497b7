package rentarel.ssi.core.util;

import java.util.LinkedList;

/**
 * Groups args into options: a token starting with '-' plus every following token up to the next
 * one that does.
 */
public class CommandLineTokenizer {

    private final String[] args;
    private int index;

    /**
     * @param args The array of tokens from the command line. The first token must represent an option
     *             prefixed with a '-' or a CommandLineException is thrown.
     */
    public CommandLineTokenizer(String[] args) throws CommandLineException {
        this(args, 0);
    }

    public CommandLineTokenizer(String[] args, int root) throws CommandLineException {
        this.args = args;
        this.index = root;
        // Only the token at root is checked. Later tokens without '-' become parameters of the
        // option before them.
        if(args.length > 0 && !hasOptionPrefix()) {
            throw new CommandLineException("options must begin with a -");
        }
    }

    public boolean hasMoreOptions() {
        return index < args.length;
    }

    /** @return a list of strings that is one option. The first element of the list is the option key.
     *   The remaining elements are the option parameters. */
    public String[] nextOption() {
        assert hasOptionPrefix();
        LinkedList option = new LinkedList();
        option.add(args[index++]);
        // A parameter beginning with '-', such as "-5", starts a new option instead.
        while(hasMoreOptions() && !hasOptionPrefix()) {
            option.add(args[index++]);
        }
        return (String[])option.toArray(new String[option.size()]);
    }

    public String toString(String[] option) {
        StringBuffer buf = new StringBuffer();
        for(int i=0; i<option.length; i++) {
            buf.append(option[i]);
            if(i<option.length-1)
                buf.append(' ');
        }
        return buf.toString();
    }


    private final boolean hasOptionPrefix() {
        // An empty token has no '-' prefix.
        return args[index].startsWith("-");
    }

}
