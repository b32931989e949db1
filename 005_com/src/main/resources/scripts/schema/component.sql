CREATE TABLE asset (repository_name VARCHAR(200) NOT NULL, format VARCHAR(100) NOT NULL, name VARCHAR NOT NULL,
  attributes VARCHAR);
