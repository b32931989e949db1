INSERT INTO asset (repository_name, format, name, attributes) VALUES (:repositoryName, :format, :name, :attributes)
