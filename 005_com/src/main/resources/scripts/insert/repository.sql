INSERT INTO repository (name, recipe_name, attributes) VALUES (:name, :recipeName, :attributes)
