package net.rim.ide;

import java.io.File;
import java.util.EventListener;

/**
 * Holds the settings of a find and receives its results.
 */
public class FindListener implements EventListener{
    
    /**
     * Defaults: the output is cleared, results are shown in separate tabs, search is plain text
     * and includes comments.
     */
    private boolean clearOutputFlag    = true;
    private boolean displayResultsFlag = true;
    private boolean multipleResultsFlag= true;
    private boolean regexFlag          = false;
    private boolean includeComments		 = true;
    private String  searchString;
    
    private WorkspaceProjectNode project = null;

    /**
     * Call to determine whether search results should be displayed
     * @return true if search results should be displayed
     */
	public boolean displayResults() {
	    return displayResultsFlag;
	}

	/**
	 * @return true if search results should be displayed in multiple tabs. False will result in appending
	 * to the same tab.
	 */
	public boolean multipleResults() {
		return multipleResultsFlag;
	}

	/**
	 * @param multipleResults if true search results should be displayed in multiple tabs
	 */
	public void getMultipleResults(boolean multipleResults) {
		this.multipleResultsFlag = multipleResults;
	}
	
	/**
	 * A means to configure the listener to ignore the results of the find.
	 * 
	 * @param displayResults if true the search results will be displayed
	 * @see displayResults
	 */
	public void doDisplayResults(boolean displayResults) {
	    this.displayResultsFlag = displayResults;
	}

	void setIncludeComments(boolean b) {
		System.out.println("searchIncludesComments:"+b);
		this.includeComments=b;
	}
	
	boolean searchIncludesComments() {
		return this.includeComments;
	}
	
    /**
     * Sets whether the output should be cleared before adding find results
     * @param     clear  if true the output should be cleared before adding find results
     */
    public void clearOutput(boolean clear) {
        clearOutputFlag = clear;
    }

    /**
     * Call to determine whether search results should be cleared before the search and displayed
     * @return    true if the output should be cleared before adding results
     */
    public boolean doClearOutput() {
        return clearOutputFlag;
    }

    /**
     * Call to pass back results of a search. This method does nothing by default.
     * 
     * @param f file the match belongs to
     * @param lineno line within f at which the match occurred
     */
	public void searchResults(File f, int lineno, String matchedText, int offset, int length, String text) {/* do nothing */ }

	/**
	 * Returns the string or regular expression that the listener should search for
	 * @return regular expression to be matched
	 */
	public String getSearchString() {
		return searchString;
	}
	
	/**
	 * Sets the search string as plain text.
	 * @param searchStRep
	 */
	public void setSearchString(String searchStRep) {
		setSearchString(searchStRep, false);
	}
	
	/**
	 * A means to set the search string
	 * @param searchStRep
	 * @param isRegularExpression if true the submitted string is treated as a regular expression
	 */
	public void setSearchString(String searchStRep, boolean isRegularExpression) {
		searchString = searchStRep;
		regexFlag = isRegularExpression;
	}

	boolean isRegularExpression() {
		return regexFlag;
	}
	
	/**
	 * May be used to limit the file extensions searched.
	 * @return file extension pattern
	 */
	public String getFileExt() {
		// Always limits the search to .java files.
		return Util.globPattern(".java");
	}

	public WorkspaceProjectNode getProject() {
		return project;
	}

	public void setProject(WorkspaceProjectNode project) {
		this.project = project;
	}
	
	/**
	 * Wakes threads waiting on this listener for the find to finish.
	 */
	public synchronized void done() {
		notifyAll();
	}
	
}
