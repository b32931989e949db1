SELECT t.* FROM qrtz_triggers t JOIN qrtz_job_details j ON j.job_name = t.job_name AND j.job_group = t.job_group
