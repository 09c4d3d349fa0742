package com.bellelor.net.url;

import java.util.regex.Pattern;

/**
 * class name : ParameterDeleter . 
 * 
 * This class takes an input text and deletes parameters from it. The deletion
 * is performed by matching the input against a regular expression pattern.
 */ 
public class ParameterDeleter
{

    private String[] parameterName;

    /**
    * ParametersDeleter.
    */
    public ParameterDeleter()
    {
        super();
    }

    /**
     * This method removes the configured parameters and their values from the
     * input text.<p/>
     * 
     * This method relies on the matching of a compiled regular expression
     * pattern, which is getStartPattern(). Every occurrence in the input is
     * deleted, and any leading '&' characters left over are stripped.<p>
     * 
     * This method could be used to remove a password from a query or a
     * request that is received by the application.
     * 
     * @param query A URL query to erase from.
     * @return The query with the matched parameters removed.
     */
    public String deleteParameters(String query){
        String returns = query;
        Pattern startPattern = getStartPattern();
        if(startPattern!=null){
            // Names match only when followed directly by '=', so with the name "pw" the entries
            // "pwd=1" and a bare "pw" are kept. An empty value such as "pw=" is removed. A null
            // query throws a NullPointerException.
            returns = startPattern.matcher(query).replaceAll("");
        }
        int newStart = 0;
        int len = returns.length();
        // Removing a leading entry leaves its '&' behind. For example, with the name "pw",
        // "pw=x&a=1" becomes "&a=1" and then "a=1". An entry in the middle goes with its own '&',
        // so "a=1&pw=x&b=2" becomes "a=1&b=2".
        while( newStart < len && returns.charAt(newStart) == '&' ){
            newStart++;
        }
        if (len > 0 && newStart > 0) {
            returns = returns.substring(newStart);
        }
        return returns;
    }

    private Pattern startPattern = null;

    /**
     * Returns the cached regular expression pattern, creating it on first
     * use. Returns null when no parameter names are set.
     *
     * @return java.util.regex.Pattern.
     */
    private synchronized Pattern getStartPattern(){
        if(startPattern==null && getParameterName()!=null 
                && getParameterName().length>0)
            startPattern = createStartPattern();
        return startPattern;
    }

    // Escapes every non-word character so the parameter name is matched literally.
    private static Pattern escapePattern = Pattern.compile("(\\W)");
    private String quoteParameterName(String name){
        // Puts a backslash before each non-word character, so "a.b" becomes "a\.b".
        return escapePattern.matcher(name).replaceAll("\\\\$1");
    }

    // Builds a pattern of the form (?:^|&)(?:name1|name2)=[^&]*
    // matching each parameter at the start of the query or after a '&',
    // together with its value up to the next '&'.
    private Pattern createStartPattern(){
        StringBuffer pattern = new StringBuffer();
        pattern.append("(?:^|&)");

        boolean foundParam = false;
        for(int nameIndex = 0; 
                nameIndex < getParameterName().length; nameIndex++){
            String param = getParameterName()[nameIndex];
            if(param!=null && param.length() > 0){
                if(foundParam)
                    pattern.append('|');
                else
                    pattern.append("(?:");
                foundParam = true;
                pattern.append(quoteParameterName(param));
            }
        }
        // If every name is null or empty, no group is added and the pattern still removes entries
        // with an empty name, such as "=v".
        if(foundParam)
            pattern.append(")");

        pattern.append("=[^&]*");
        return Pattern.compile(pattern.toString());
    }


    
    public String[] getParameterName(){
        return parameterName;
    }
    public synchronized void setParameterName(String[] parameterName){
        this.parameterName = parameterName;
        // The pattern is rebuilt on next use. Later changes to the array's elements do not reach a
        // pattern that is already built.
        startPattern = null;
    }

}
