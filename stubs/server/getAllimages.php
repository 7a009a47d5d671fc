<?php
// Replaces the EcgNow app's server (a stand-in written for this project).
// getAllimages.php: groupid -> data [{image,created_date,name,thumb}]: the ECGs shared to the group, newest first,
// with the sender's name (thumb is the same picture).
require __DIR__ . '/common.php';

$group = find_group(id_param('groupid'));
if (!$group) {
    fail('Unknown group', ['data' => []]);
}
$rows = query('SELECT ecgs.image, ecgs.created_date, users.name FROM ecg_shares
    JOIN ecgs ON ecgs.id = ecg_shares.ecg_id JOIN users ON users.id = ecgs.user_id
    WHERE ecg_shares.group_id = ? ORDER BY ecgs.id DESC', [$group['id']])->fetchAll();
$data = [];
foreach ($rows as $row) {
    $data[] = [
        'image' => upload_url($row['image']),
        'created_date' => $row['created_date'],
        'name' => $row['name'],
        'thumb' => upload_url($row['image']),
    ];
}
ok($data ? 'Images found' : 'No images found', ['data' => $data]);
