INSERT INTO realm (realm_names) VALUES (:realmNames)
