DROP TABLE IF EXISTS qrtz_triggers;
DROP TABLE IF EXISTS qrtz_job_details;
DROP TABLE IF EXISTS realm;
DROP TABLE IF EXISTS repository;
CREATE TABLE repository (name VARCHAR(200) PRIMARY KEY, recipe_name VARCHAR(200) NOT NULL, attributes VARCHAR);
CREATE TABLE realm (realm_names VARCHAR NOT NULL);
CREATE TABLE qrtz_job_details (job_name VARCHAR(200) NOT NULL, job_group VARCHAR(200) NOT NULL,
  description VARCHAR(250), job_class_name VARCHAR(250) NOT NULL, job_data BYTEA,
  PRIMARY KEY (job_name, job_group));
CREATE TABLE qrtz_triggers (trigger_name VARCHAR(200) NOT NULL, trigger_group VARCHAR(200) NOT NULL,
  job_name VARCHAR(200) NOT NULL, job_group VARCHAR(200) NOT NULL, description VARCHAR(250),
  PRIMARY KEY (trigger_name, trigger_group),
  FOREIGN KEY (job_name, job_group) REFERENCES qrtz_job_details (job_name, job_group));
