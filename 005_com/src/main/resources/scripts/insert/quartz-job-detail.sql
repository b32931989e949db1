INSERT INTO qrtz_job_details (job_name, job_group, description, job_class_name, job_data) VALUES (:jobName, :jobGroup, :description, :jobClassName, :jobData)
