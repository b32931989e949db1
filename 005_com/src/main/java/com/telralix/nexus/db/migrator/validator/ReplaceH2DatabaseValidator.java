/*
 * Checks migration job parameters so that a migration into H2 does not overwrite an existing H2
 * database file unless asked to. For the types "h2" and "postgres_to_h2" it looks for nexus.mv.db
 * under the folder given by PathQualifier.getOrientFolderPath. If that file exists, the job
 * proceeds only when the "force" parameter reads "true"; otherwise validation throws with the
 * rerun hint in ERROR_MESSAGE.
 */
package com.telralix.nexus.db.migrator.validator;

import com.telralix.nexus.db.migrator.config.Constants;
import com.telralix.nexus.db.migrator.exception.MigratorJobParametersInvalidException;
import com.telralix.nexus.db.migrator.utils.ConvertUtils;
import com.telralix.nexus.db.migrator.utils.PathQualifier;

import java.io.File;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.JobParameter;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.JobParametersValidator;

@Slf4j
public class ReplaceH2DatabaseValidator implements JobParametersValidator {

    private static final String H2_FILE = "nexus.mv.db";
    public static final String ERROR_MESSAGE =
            "H2 database exists in target directory. If you want to replace it, you have to rerun migration with '--force=true' flag.";

    private final PathQualifier pathQualifier;

    public ReplaceH2DatabaseValidator(PathQualifier pathQualifier) {
        this.pathQualifier = pathQualifier;
    }

    @Override
    public void validate(JobParameters jobParameters) throws JobParametersInvalidException {
        Map<String, JobParameter> parameters = ConvertUtils.convertJobParametersToMap(jobParameters);
        // migration_type must be present, since toString is called on the looked-up value
        // directly.
        String migrationType = parameters.get("migration_type").toString();
        if ("h2".equals(migrationType) || "postgres_to_h2".equals(migrationType)) {
            File h2File = new File(pathQualifier.getOrientFolderPath() + Constants.SEPARATOR + H2_FILE);
            if (!h2File.exists()) {
                return;
            }

            JobParameter forceParam = parameters.get("force");
            // The force parameter is read only when the file exists, and only the exact string
            // "true" counts, so "TRUE" or a missing flag leads to the error.
            if (!forceParam.toString().equals(Boolean.TRUE.toString())) {
                throw new MigratorJobParametersInvalidException(ERROR_MESSAGE);
            } else {
                log.info("H2 database exists in target directory and will be replaced");
            }
        }
    }
}
