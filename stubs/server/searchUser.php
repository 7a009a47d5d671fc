<?php
// Replaces the EcgNow app's server (a stand-in written for this project).
// searchUser.php: id, name -> data [{id,name,email,phone}]: other public users whose name contains the word.
require __DIR__ . '/common.php';

$word = param('name');
if ($word === '') {
    fail('No search keyword', ['data' => []]);
}
$rows = query("SELECT id, name, email, phone FROM users
    WHERE id != ? AND privacy = 'public' AND instr(lower(name), lower(?)) > 0 ORDER BY name, id",
    [id_param('id'), $word])->fetchAll();
ok($rows ? 'Users found' : 'No user found', ['data' => array_map('strings', $rows)]);
