/*
 * Holds the command-line options that JCommander fills in by reflection when it parses the
 * arguments. The getters expose them afterwards, and any option left off keeps its field default.
 */
package com.telralix.nexus.replication.cli.jcommander;

import com.beust.jcommander.Parameter;

public class CliParameters {

	@Parameter(names = "-rsync",
			description = "The name of the rsync executable to run (must be available on PATH)")
	private String rsyncExecutable = "rsync";

	@Parameter(names = "-aws",
			description = "The name of the aws executable to run (must be available on PATH)")
	private String awsExecutable = "aws";

	/**
	 * Defaults to 10 when the flag is omitted. There is no range check, so zero or negative values
	 * are stored as given.
	 */
	@Parameter(names = "-syncbatchsize",
			description = "The batch size for the aws sync")
	private int syncBatchSize = 10;

	/**
	 * As a boolean option, JCommander sets it to true when -debug appears, with no value needed.
	 */
	@Parameter(names = "-debug",
			description = "Enable debug logging")
	private boolean debug = false;


	/**
	 * Because it is required, parsing fails with a ParameterException if the flag is absent. Only
	 * the setter can leave it null.
	 */
	@Parameter(names = "-replicationconfigfile",
			description = "Path to the replication configuration file",
			required = true)
	private String replicationConfigurationFilePath;

	public String getRsyncExecutable() {
		return this.rsyncExecutable;
	}

	public void setRsyncExecutable(String rsyncExecutable) {
		this.rsyncExecutable = rsyncExecutable;
	}

	public String getAwsExecutable() {
		return this.awsExecutable;
	}

	public void setAwsExecutable(String awsExecutable) {
		this.awsExecutable = awsExecutable;
	}

	public int getSyncBatchSize() {
		return this.syncBatchSize;
	}

	public void setSyncBatchSize(int syncBatchSize) {
		this.syncBatchSize = syncBatchSize;
	}

	public boolean isDebug() {
		return this.debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getReplicationConfigurationFilePath() {
		return this.replicationConfigurationFilePath;
	}

	public void setReplicationConfigurationFilePath(String configurationFilePath) {
		this.replicationConfigurationFilePath = configurationFilePath;
	}
}
