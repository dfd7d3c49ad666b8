/*
 * Manages R workspace snapshot files (RData) that let flow nodes be reloaded instead of re-run.
 * cacheNode builds an R save.image command that writes a new file into the temp cache folder and,
 * once that command finishes, records a CacheData holding the node's script, time and file size.
 * loadCache re-checks that record before it returns an R load command. saveCaches later moves
 * valid temp files into the flow's persistent cache folder, while removeCache and restoreCache
 * swap files with a ".bak" copy kept in the temp folder. A cache stays current only while the
 * node's regenerated script equals the recorded one and the file size still matches.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.console.BasicCommand;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.CommandAdapter;
import com.cysalix.rflow.core.app.r.console.CompoundCommand;
import com.cysalix.rflow.core.app.r.console.Executor;
import com.cysalix.rflow.core.util.OperationFailedException;
import com.cysalix.rflow.resource.Messages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class CacheRunHandler {
    
	private static final Logger LOGGER = Logger.getLogger(CacheRunHandler.class.getName());
    /**
     * Suffix added to a cache file name to form its backup in the temp cache folder; an empty
     * backup is only a marker and holds no data.
     */
    private static final String BACKUP_EXTENSION = ".bak";
    
    private FlowModel flowModel;
    
    
	/**
	 * Result codes of checkCacheExists; exactly one is returned per check, so checkCacheState
	 * compares them one by one rather than as combined bits.
	 */
	private static final int CACHE_STATE_OK = 0x0;
    private static final int CACHE_STATE_NOT_EXIST           = 0x1;
    private static final int CACHE_STATE_COMMAND_MISMATCH    = 0x2;
    private static final int CACHE_STATE_SIZE_MISMATCH       = 0x4;
    
    public CacheRunHandler(FlowModel flowModel) {
    	this.flowModel = flowModel;
    }
    
    /**
     * Rebinds each cached node's CacheData, for example after a flow is loaded. The file name is
     * looked up first in the temp cache folder and then in the persistent one, and a missing
     * command is regenerated from the node's current script. Date, size and validity are carried
     * over unchanged.
     */
    public void init() {
    	for( FlowNode node : getState().getCacheNodes() ) {
        	
        	CacheData cd = node.getCacheData();
        	String command = cd.isCommand() ? cd.getCommand() : getCommand( node );
        	File cacheFile = new File( getCacheDir( true ), cd.getFile().getName() );
        	// Falls back to the persistent folder even when the file is absent there too; later
        	// checks then report the file as missing.
        	if( ! cacheFile.exists() )
        		cacheFile = new File( getCacheDir( false ), cd.getFile().getName() );
        	
        	node.setCacheData( new CacheData(cacheFile, command, cd.getDate(), cd.getSize(), cd.isValid()) );
        }
    }
    
    protected FlowModel getFlowModel() {
    	return flowModel;
    }
    protected FlowState getState() {
    	return flowModel.getState();
    }
    

    /**
     * Renders the node's whole R script as one unsplit string. This string is stored as the
     * cache's command and compared on every validity check, so any change to the script makes the
     * cache stale.
     */
    private static String getCommand( FlowNode node) {
        FlowRunOption option = new FlowRunOption();
        option.setDontSplitCommand(true);
        return Executor.getScriptExecutor().getScript(node, null, option);
    }
    
    /**
     * Check that all caches are vaild.
     * <br>
     * @throws OperationFailedException if cache is not vaild
     */
    public void checkCacheStatus() throws OperationFailedException {

    	FlowNode[] cacheNodes = getState().getCacheNodes().toArray(new FlowNode[0]);

    	// Nothing to check when no node is cached.
    	if( isCacheEmpty() ) return;

    	String msg = "";
    	for(int i=0; i<cacheNodes.length ;i++) {
    		FlowNode node = cacheNodes[i];
    		// Caches already marked invalid are skipped, so only caches believed good can raise an
    		// error.
    		if( node.getCacheData().isValid() == false ) continue;
    		// checkCacheState also updates validity flags as a side effect. Every failing node
    		// adds its title and reason, so all failures end up in one exception instead of
    		// stopping at the first.
    		String stmp = this.checkCacheState( node );
    		if( stmp != null) {
    			msg += Messages.getString("Message.node_name") + " : " + node.getTitle() + "\n";
    			msg += stmp + "\n\n";
    		}
    	}
    	
    	if(msg.length() > 0) {
    		throw new OperationFailedException(msg);
    	}
    }
    
    /**
     * save all caches to cache folder.
     */
    public void saveCaches() throws IOException {
    	
    	File dirCache = this.getCacheDir(false);
    	File dirCacheTemp = this.getCacheDir(true);
    	
    	for (FlowNode node : getState().getCacheNodes()) {
    		
    		CacheData cacheData = node.getCacheData();
        	File cacheFile = cacheData.getFile();
    		if( cacheFile.exists() == false )
    			continue;
    		
			// A file under the temp cache folder is a new, unsaved cache; any other file already
			// lives in the persistent folder.
			boolean isTemp = FileUtility.isChild( dirCacheTemp, cacheFile );
    		File cacheFileNew = new File( dirCache, cacheFile.getName() );

    		if( isTemp ) {
    			// in temp dir
    			if( cacheData.isValid() ) {
	    	    	// An older persistent file with the same name is replaced, and the target
	    	    	// folder is created before the move.
	    	    	if( cacheFileNew.exists() ) {
	    	    		FileUtils.forceDelete( cacheFileNew );
	    	    	}
    	    		FileUtils.forceMkdir( cacheFileNew.getParentFile() );
    	    		FileUtils.moveFile( cacheFile, cacheFileNew );
    	    		CacheData oldCData = node.getCacheData();
    	    		CacheData newCData = new CacheData(cacheFileNew, oldCData.getCommand(), oldCData.getDate(),
    	    				oldCData.getSize(), oldCData.isValid());
    				// The node's record is replaced so that it points at the moved file; every
    				// other field is copied unchanged.
    				getState().setCache(node, newCData);
    			}
    		} else if (cacheData.isValid() == false ){
    			// in cache dir
    			if( cacheFileNew.exists() ) {
        			// cache is invalid, delete cache file without ack
    	    		FileUtils.deleteQuietly( cacheFileNew );
    	    	}   		
    		}

        }
    }

    
    /**
     * Mark the cache is run.
     * @param node
     */
    public void markCache(FlowNode node) throws IOException {
    	
    	// Reserves a new file name and records the node's script with no date, size 0 and invalid.
    	// The node is thereby registered as cache-pending before any file is written.
    	File cacheFileNew = getCacheFileNew(node);
        String script = getCommand( node );
        CacheData cacheData = new CacheData(cacheFileNew, script, null, 0L, false);
    	this.getState().setCache( node, cacheData);
    	this.cacheStateChanged();
        
    }
    
   
    
    
    public Command cacheNode(final FlowNode node) throws IOException {
    	
        
        CompoundCommand compCommand = new CompoundCommand();
        final File cacheFileNew = getCacheFileNew(node);
        // The backup name comes from the current cache file, looked up before a new name is
        // chosen, so the old backup can be deleted once the new cache is recorded.
        final File backupFile = node.isCacheData() ? getBackupFile( node.getCacheData().getFile().getName() ) : null;

        if( cacheFileNew.getParentFile().exists() == false ) {
        	if ( cacheFileNew.getParentFile().mkdirs() == false )
        		throw new IOException("failed to make cache folder");
        }

        // Captured when the command is built and stored as the cache's command once the save
        // finishes.
        final String scriptOfCache = getCommand( node );
 
        BasicCommand cacheCommand = new BasicCommand("save.image(file=" + RUtility.quotedPath(cacheFileNew.getAbsolutePath()) + ")");
        cacheCommand.addCommandListener(new CommandAdapter() {
            @Override
            public void commandFinished(Command command) {
            	// The finishing time and the file's actual length on disk become the date and size
            	// that checkCacheExists compares later.
            	GregorianCalendar cacheLoadDate = new GregorianCalendar();
        		long cacheFileSize = cacheFileNew.length();

        		CacheData cacheData = new CacheData(cacheFileNew, scriptOfCache, cacheLoadDate, cacheFileSize, true);
            	getState().setCache(node, cacheData );           

                cacheStateChanged();

                // delete backup file
                if( backupFile != null && backupFile.exists() ) {
                	backupFile.delete();
                }
            }
        });
        compCommand.add(cacheCommand);
        return compCommand;
    }
    
    /**
     * When the check fails, the cache is marked invalid, listeners are notified, and the reason
     * becomes the FileNotFoundException message. A record without a date passes the check, so a
     * load command is still returned for it.
     */
    public Command loadCache(FlowNode node) throws FileNotFoundException {
    	CacheData cacheData = node.getCacheData();
    	File cacheFile = cacheData.getFile();
    	String ret = this.checkCacheState(node);
    	if( ret != null) {
    		cacheData.setValid(false);
    		this.cacheVaildChanged();
    		throw new FileNotFoundException( ret );
    	}
    	return new BasicCommand("load(file=" + RUtility.quotedPath(cacheFile.getAbsolutePath()) + ")");
    }
    
    /**
     * Removes cache 
     * @param node node has cache to remove
     * @param removeCacheNode remove from list, or just set invalid
     * @param saveFile cahce file is saved to backup file by rename 
     * @throws OperationFailedException
     */
    public void removeCache(FlowNode node, boolean removeCacheNode, boolean saveFile) throws OperationFailedException {
    	try {
    		CacheData cacheData = node.getCacheData();
    		File cacheFile = cacheData.getFile();
    		// Only files inside the temp cache folder are deleted or moved; a file in the
    		// persistent folder stays in place.
    		boolean isChild = FileUtility.isChild( this.getCacheDir(true), cacheFile );
    		if( saveFile == false) {
		    	if( cacheFile.exists() && isChild  ) {
		    		if( cacheFile.delete() == false ) {
		    			throw new IOException("failed to delete RData cache file");
		    		}
		    	}
    		} else {
    			// backup file and leave trace
    			File backUpFile = this.getBackupFile(cacheFile.getName());
    			if( cacheFile.exists() ) {
    				if( backUpFile.exists() ) {
    					if( backUpFile.delete() == false )
    		    			throw new IOException("failed to delete RData cache file");
    				}
    				
    				if( backUpFile.getParentFile().exists() == false ) {
        	        	if ( backUpFile.getParentFile().mkdirs() == false )
        	        		throw new IOException("failed to create backup folder");
        	        }
    				// A temp cache is moved to the backup name. For a persistent cache an empty
    				// backup is created instead, which restoreCache reads as having nothing to
    				// move back.
    				if( isChild ) {
    					if ( cacheFile.renameTo(backUpFile)  == false)
    						throw new IOException("failed to move cache file");
    				} else {
    					if( backUpFile.createNewFile() == false)
    						throw new IOException("failed to create dummy cache flag");
    				}
	    		}
    		} 
	    	
	    	// Either drops the node from the cache list or keeps its record but marks it invalid.
	    	if( removeCacheNode )
	    		getState().removeCacheNode(node);
	    	else
	    		cacheData.setValid(false);

	    	this.cacheStateChanged();
    	} catch(IOException eio) {
    		// Any file error is reported as an OperationFailedException that names the node.
    		throw new OperationFailedException(Messages.getString("Error.cache_delete") + ": " + node.getTitle(),  true );
    	}
    }

   
    /**
     * Turns the state code into a localized message and returns null for OK, so callers only need
     * to test for null.
     */
    private String checkCacheState(FlowNode node) {
    	int ret = this.checkCacheExists(node);
    	String msg = "";
        switch( ret ) {
        case CACHE_STATE_OK:
            break;
        case CACHE_STATE_NOT_EXIST:
        	msg = Messages.getString("Error.no_cache");
            break;
        case CACHE_STATE_COMMAND_MISMATCH:
            msg = Messages.getString("Error.cache_command_mismatch");
            break;
        case CACHE_STATE_SIZE_MISMATCH:
        	msg = Messages.getString("Error.cache_size_mismatch");
        	break;
        }
    	return (msg.length() == 0 ? null : msg);

    }
    
    /**
     * Check whether cache file exists and valid or not.
     * <br>
     * @param node
     * @return 0 : vaild or no cache date. <br> 1 : no file. <br> 2 : command mismatch. <br> 4 : size mismatch.
     */
    private int checkCacheExists(FlowNode node) {
       	
        // Checks run in a fixed order: date, file existence, command, size. Each failing step
        // marks the record invalid and returns its code, and only the passing path sets it valid
        // and calls cacheVaildChanged.
        CacheData cacheData = node.getCacheData();
    	File cacheFile = cacheData.getFile();

    	// A record without a date has no completed save behind it; it is reported as OK but marked
    	// invalid.
    	if (cacheData.isDate() == false) {
    		cacheData.setValid(false);
    		return CACHE_STATE_OK;
    	}

    	if( cacheFile.exists() == false ) {
    		cacheData.setValid(false);
    		return CACHE_STATE_NOT_EXIST;
    	}
    	
        // Example: if a node's script was edited after caching, a different string is regenerated
        // here and the check returns code 2, even though the file exists.
        String scriptHash = getCommand(node);
        if( scriptHash.equals( cacheData.getCommand() ) == false ) {
        	cacheData.setValid(false);
        	return CACHE_STATE_COMMAND_MISMATCH;
        }
  
        // Size is compared only when the record holds one; a file rewritten with a different
        // length returns code 4.
        if (cacheData.isSize() && cacheData.getSize() != cacheFile.length()) {
        	cacheData.setValid(false);
        	return CACHE_STATE_SIZE_MISMATCH;
        }
        
        cacheData.setValid(true);
		this.cacheVaildChanged();
		return CACHE_STATE_OK;
    }
    
    /**
     * restore cache to previous saved
     * @param node
     * @param useCurrent
     */
    public void restoreCache(FlowNode node, boolean useCurrent) {
    	
    	if (useCurrent) {
    		// useCurrent keeps the current record and re-registers it with the state.
    		getState().setCache(node, node.getCacheData());
    		this.cacheVaildChanged();
    	} else {
    		try {
		    	File cacheFile = node.getCacheData().getFile();
		    	File backupFile = this.getBackupFile(cacheFile.getName());
		    	// A zero-length backup is the marker that removeCache creates for a persistent
		    	// cache. In that case only the marker is deleted and the existing cache file stays
		    	// where it is.
		    	boolean dummyRunFlag = ( backupFile.length() == 0 ? true: false );
		    	if(backupFile.exists()) {
		    		// check if saved cache command conflicts with flow command or not
		    		if(node.getCacheData().isCommand()
		    			&& getCommand( node ).equals( node.getCacheData().getCommand()) == false    ) {
		                throw new IOException("saved cache command conflicts with current flow command" );
		    		}
		    		
		    		if( dummyRunFlag == false ) {
		    			// The current file is deleted first because File.renameTo can fail when
		    			// the target already exists.
		    			if( cacheFile.exists() ) {
		    				if( cacheFile.delete() == false)
		    			    	throw new IOException("failed to delete cache" );
		    			}
		    			
		    			if( cacheFile.getParentFile().exists() == false ) {
			    			if( cacheFile.getParentFile().mkdirs() == false )
			    				throw new IOException("failed to create cache folder" );
		    			}
		    			if( backupFile.renameTo(cacheFile) == false )
		    				throw new IOException("failed to move backup cache" );
		    		} else {
		    			backupFile.delete();
		    		}
		            node.getCacheData().setValid(true);
		            getState().setCache(node, node.getCacheData());		            
		            
		    	}
		    	// Listeners are notified even when there was no backup to restore.
		    	this.cacheVaildChanged();
	    	} catch(IOException eio) {
	    		// Errors are only logged; the caller gets no exception, and because setValid runs
	    		// after every file step, the record's flag keeps its previous value.
	    		LOGGER.log(Level.SEVERE, "Failed to restore cache.", eio );
	    	}
    	}

	}
    
    /**
     * clean invalid caches (not included in FlowState).
     */
    public void cleanCaches() {
    	
    	File cacheFolder = this.getCacheDir(false);
    	if( cacheFolder.exists() == false ) return;

    	// Names rather than paths are collected; files are matched by name inside the persistent
    	// folder.
    	Set<String> cacheFiles = new HashSet<String>();
    	
    	for (FlowNode node : getState().getCacheNodes()) {
    		CacheData cacheData = node.getCacheData();
    		cacheFiles.add( cacheData.getFile().getName() );
        }

    	for ( File file : cacheFolder.listFiles()) {
    		// Only regular files with the RData extension can be deleted; other files and
    		// subfolders are kept.
    		if( file.isFile() && FilenameUtils.isExtension(file.getName(), "RData") ) {
    			if( cacheFiles.contains( file.getName() ) == false) {
    				FileUtils.deleteQuietly(file);
    			}
    		}
    	}
    	
    	// The folder itself is removed once nothing is left in it.
    	if( cacheFolder.listFiles().length == 0) cacheFolder.delete();
    }

    /**
     * Generates cache file name of the node
     * @param node
     * @return
     * @throws IOException
     */
    private File getCacheFileNew(FlowNode node) throws IOException {
    	
    	
    	String scriptCommand = getCommand( node );
    	
    	File cacheFolder = this.getCacheDir(true);
        if (cacheFolder.exists() == false ) {   	
        	if ( cacheFolder.mkdirs() == false )
        		throw new IOException("failed to create cache dir");
        }
        
        // The first try is "cache_" plus the hex of the script hash XOR the time hash, for example
        // "cache_1a2b3c.RData". On a clash the counter gives "cache1_…", "cache2_…", and the time
        // is read again on each try.
        int i = 0;
        while (true) {
            String prefix = (i == 0 ? "" : String.valueOf(i));     
            Long time = new Long(System.currentTimeMillis());
            String hashStr = Integer.toHexString(scriptCommand.hashCode() ^ time.hashCode());   // ^ is XOR
            String fileName = "cache" + prefix + "_" + hashStr;
            File f = new File(cacheFolder, fileName + "." + "RData");
            // A name must be free both on disk and among the names the state already assigns to
            // nodes, because a reserved name may not have a file yet.
            if (f.exists() == false && getState().isCacheFile( fileName + "." + "RData" ) == false ) {
                return f;
            }
            ++i;
        }
    }

    /**
     * Only the validity flags are cleared; no file is touched and every record stays in the list.
     */
    public void clearAllCache() {
        for (FlowNode node : getState().getCacheNodes()) {
        	if( node.getCacheData().isValid()) {
        		node.getCacheData().setValid(false);
        	}
        }       
        this.cacheVaildChanged();
    }
    
    /**
     * true selects the flow's temporary data folder and false its persistent one; both use a
     * "cache" subfolder.
     */
    public File getCacheDir(boolean temp) {
        File baseDir = temp ? flowModel.getFlowDataTempDir() : flowModel.getFlowDataDir();
        return  new File(baseDir, "cache");
    }
    
    /**
     * Backups always live in the temp cache folder; for example, "cache_ab12.RData" maps to
     * "cache_ab12.RData.bak" there.
     */
    private File getBackupFile(String fileName) {
    	File temp = new File(this.getCacheDir(true), fileName);
    	return new File( temp.getParentFile(), temp.getName() + BACKUP_EXTENSION);
    }
    
    private boolean isCacheEmpty() {
    	return getState().getCacheNodes().isEmpty();
    }

    

    
    /**
     * Empty hooks for subclasses. Updates to validity alone call cacheVaildChanged, while marking,
     * saving and removing a cache call cacheStateChanged.
     */
    protected  void cacheVaildChanged() { /* Do nothing;*/ }
    protected  void cacheStateChanged() { /* Do nothing;*/ }

    

}
