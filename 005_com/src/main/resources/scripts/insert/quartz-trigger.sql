INSERT INTO qrtz_triggers (trigger_name, trigger_group, job_name, job_group, description) VALUES (:triggerName, :triggerGroup, :jobName, :jobGroup, :description)
